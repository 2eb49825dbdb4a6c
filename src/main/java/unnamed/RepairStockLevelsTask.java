/*
 * Runs the owner's stock sync on the task thread. If the thread was interrupted meanwhile, it
 * records an InterruptedOperationException in interrupted instead of throwing it.
 */
package unnamed;

// Syncs the warehouse stock rows.
class RepairStockLevelsTask extends MarketDbTask<Void> {
    InterruptedOperationException interrupted;

    RepairStockLevelsTask(MarketPremiumDbController owner, Callback callback) {
        super(owner, callback);
    }

    @Override
    Void call() throws ServiceException {
        owner.syncStock(callback);
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return null;
    }
}
