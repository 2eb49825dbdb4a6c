package unnamed;

// Reads a product with its price and stock (MiniMarketDatabase.getProduct). Runs on its own thread and always signals the callback.
class LoadProductTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    DataRecord result;
    ServiceException error;
    DataAccessException interrupted;

    LoadProductTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadPriceDocument(ref);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new DataAccessException("Przerwano operację");
            }
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
