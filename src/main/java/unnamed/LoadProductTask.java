/*
 * Task that loads the price document for ref through the owner and returns it, noting an
 * interruption of the loading thread on the side.
 */
package unnamed;

// Reads a product with its price and stock (MiniMarketDatabase.getProduct).
class LoadProductTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;
    DataAccessException interrupted;

    LoadProductTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.loadPriceDocument(ref);
        // An interruption is only recorded, not thrown: the record is still returned, so the
        // caller tells a cut-short load apart by checking interrupted. isInterrupted leaves the
        // thread's flag set.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new DataAccessException("Przerwano operację");
        }
        return value;
    }
}
