package unnamed;

import java.util.List;

// Finds documents by date range, number and customer. Runs on its own thread and always signals the callback.
class GetDocumentsTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ReceiptFilter2 filter;
    private final Callback callback;
    List<DataRecord> result;
    ServiceException error;

    GetDocumentsTask(MarketPremiumDbController owner, ReceiptFilter2 filter, Callback callback) {
        this.owner = owner;
        this.filter = filter;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentList(query());
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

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
