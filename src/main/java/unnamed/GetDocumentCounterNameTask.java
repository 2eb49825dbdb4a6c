package unnamed;

// Reads the number format of a document type. Runs on its own thread and always signals the callback.
class GetDocumentCounterNameTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int key;
    private final Callback callback;
    String result;
    ServiceException error;

    GetDocumentCounterNameTask(MarketPremiumDbController owner, int key, Callback callback) {
        this.owner = owner;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.getDocNumberText(key);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
