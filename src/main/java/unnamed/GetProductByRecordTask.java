/*
 * call takes the option out of the ProductCriteria and passes it to the controller's by-reference
 * loader, returning the record.
 */
package unnamed;

import pl.com.galnolix.pos72db.ProductCriteria;

// Reads the Config entry of a system option.
class GetProductByRecordTask extends MarketDbTask<DataRecord> {
    private final ProductCriteria option;

    GetProductByRecordTask(MarketPremiumDbController owner, ProductCriteria option, Callback callback) {
        super(owner, callback);
        this.option = option;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentByRef(option.getOption());
    }
}
