package unnamed;

// The last document number the controller read at start. Runs on its own thread and always signals the callback.
class GetLastDocNumberTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    int result;
    ServiceException error;

    GetLastDocNumberTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.getLastDocNumber();
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
