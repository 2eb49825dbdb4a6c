/*
 * Reserves a quantity for a product through reserveQuantityFromBatch on a worker thread, with a
 * bulk-part flag, for LotDataService.reserveLots. Only error is reported back, and the callback is
 * signalled in finally.
 */
package unnamed;

class ReserveLotsTask implements Runnable {

    DatabaseException error = null;
    private ProductRef2 product;
    
    private Amount amount = null;
    private Callback callback = null;
    /**
     * This holds the bulkPart argument and is passed third to the data layer.
     */
    private boolean flag = false;

    final LotDataService service;

    ReserveLotsTask( LotDataService service, ProductRef2 productId, Amount quantity, boolean bulkPart, Callback callback ) {
        this.service = service;
        product = productId;
        this.callback = callback;
        this.flag = bulkPart;
        this.amount = quantity;
    }

    public void run() {
        try {
            service.dataAccess.reserveQuantityFromBatch(product, amount, flag);
            
        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            // Runtime failures are recorded as DatabaseException so that reserveLots can rethrow
            // them through its single error check.
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            callback.complete();

        }
    }

}
