package unnamed;

// Finds a document by its number. Runs on its own thread and always signals the callback.
class GetDocumentByNumberTask implements Runnable {
    final MarketPremiumDbController owner;
    private final String number;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    GetDocumentByNumberTask(MarketPremiumDbController owner, String number, Callback callback) {
        this.owner = owner;
        this.number = number;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentByNumber(number);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
