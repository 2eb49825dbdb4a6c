/*
 * call wraps the filter in a DocumentQuery and returns the controller's document list for it.
 */
package unnamed;

import java.util.List;

// Finds documents by date range, number and customer.
class GetDocumentsTask extends MarketDbTask<List<DataRecord>> {
    private final ReceiptFilter2 filter;

    GetDocumentsTask(MarketPremiumDbController owner, ReceiptFilter2 filter, Callback callback) {
        super(owner, callback);
        this.filter = filter;
    }

    @Override
    List<DataRecord> call() throws ServiceException {
        return owner.loadDocumentList(query());
    }

    /**
     * The anonymous query reads the filter on every call instead of copying its values, so it sees
     * the filter's state at the moment the controller asks.
     */
    private DocumentQuery query() {
        return new DocumentQuery() {
            @Override
            public DateRange getDateRange() {
                return filter.getDateRange();
            }

            @Override
            public String getDocNr() {
                return filter.getDocNr();
            }

            @Override
            public ProductRef2 getCustomer() {
                return filter.getCustomer();
            }
        };
    }
}
