package unnamed;

// Syncs the warehouse stock rows. Runs on its own thread and always signals the callback.
class RepairStockLevelsTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    ServiceException error;
    InterruptedOperationException interrupted;

    RepairStockLevelsTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.syncStock(callback);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new InterruptedOperationException("Przerwano operację");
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
