/*
 * Task whose call returns the record that the owner's loadDocumentById yields for ref; exceptions
 * propagate from call.
 */
package unnamed;

// Reads a unit of measure.
class LoadUnitTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    LoadUnitTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentById(ref);
    }
}
