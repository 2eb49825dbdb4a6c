/*
 * Loads a product's lot record through getBatch on a worker thread, using a stock amount and a
 * bulk flag, for LotDataService.loadLots. Success sets result and failure sets error; either way
 * the callback is signalled.
 */
package unnamed;

class LoadLotsTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private ProductRef2 product;
    private Callback callback = null;
    private boolean flag=false;
    private Amount amount = null;

    final LotDataService service;

    LoadLotsTask( LotDataService service, ProductRef2 productId, Amount stockQuantity, boolean bulkOnly, Callback callback ) {
        this.service = service;
        product = productId;
        this.callback = callback;

        // The bulkOnly argument is stored as flag and passed third to getBatch.
        this.flag = bulkOnly;
        this.amount = stockQuantity;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.getBatch(product,amount, flag);

        } catch (DatabaseException ex) {
            error = ex;
            
        } catch (RuntimeException ex) {
            // The original runtime exception is kept as the cause, so it stays visible when
            // loadLots logs the failure.
            error = new DatabaseException(ex.getMessage(), ex);
            
        } finally {
            callback.complete();
            
        }
    }
}
