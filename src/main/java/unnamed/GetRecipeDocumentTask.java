/*
 * call loads the pending receipt, then checks whether its own thread was interrupted.
 */
package unnamed;

// Reads a pending (recipe) document.
class GetRecipeDocumentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;
    /**
     * Set, not thrown, when the thread was interrupted by the time the load returns; the loaded
     * value is still returned, so callers must check this field.
     */
    InterruptedOperationException interrupted;

    GetRecipeDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.loadPendingReceipt(ref);
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return value;
    }
}
