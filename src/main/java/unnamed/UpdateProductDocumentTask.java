package unnamed;

// Reissues a pending document (a copy or in place). Runs on its own thread and always signals the callback.
class UpdateProductDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final ProductRef2 objectId;
    private final ProductRef2 warehouseId;
    private final Callback callback;
    private final RecordList export;
    private final int reissueMode;
    DataRecord result;
    ServiceException error;

    UpdateProductDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, ProductRef2 objectId, ProductRef2 warehouseId, Callback callback, RecordList export, int reissueMode) {
        this.owner = owner;
        this.ref = ref;
        this.objectId = objectId;
        this.warehouseId = warehouseId;
        this.callback = callback;
        this.export = export;
        this.reissueMode = reissueMode;
    }

    @Override
    public void run() {
        try {
            result = owner.reissueDocument(ref, objectId, warehouseId, false, false, 0, export, reissueMode);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
