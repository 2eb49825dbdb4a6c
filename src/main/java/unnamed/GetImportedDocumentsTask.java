package unnamed;

// The ids of the documents linked to a shift. Runs on its own thread and always signals the callback.
class GetImportedDocumentsTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 shiftId;
    private final boolean local;
    private final int statusToIgnore;
    private final Callback callback;
    ProductRef2[] result;
    ServiceException error;

    GetImportedDocumentsTask(MarketPremiumDbController owner, ProductRef2 shiftId, boolean local, int statusToIgnore, Callback callback) {
        this.owner = owner;
        this.shiftId = shiftId;
        this.local = local;
        this.statusToIgnore = statusToIgnore;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.findDocumentIds(shiftId, local, statusToIgnore);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
