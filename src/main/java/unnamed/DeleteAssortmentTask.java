package unnamed;

// Deletes (deactivates) an assortment (product group). Runs on its own thread and always signals the callback.
class DeleteAssortmentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    ServiceException error;

    DeleteAssortmentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.loadProductGroupDocument(ref);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
