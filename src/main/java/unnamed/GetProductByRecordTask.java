package unnamed;

import pl.com.galnolix.pos72db.ProductCriteria;

// Reads the Config entry of a system option. Runs on its own thread and always signals the callback.
class GetProductByRecordTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductCriteria option;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    GetProductByRecordTask(MarketPremiumDbController owner, ProductCriteria option, Callback callback) {
        this.owner = owner;
        this.option = option;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentByRef(option.getOption());
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
