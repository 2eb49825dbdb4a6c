/*
 * Fetches a product's lot list through getBatches on a worker thread, filtered by two flags, for
 * LotDataService.findFirstLot. The result or the wrapped error is stored before the callback is
 * signalled.
 */
package unnamed;

class FirstLotTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    
    private ProductRef2 product;
    private Callback callback = null;

    private boolean _bulk_only=false;
    /**
     * If the constructor did not overwrite these defaults, every task would be built with the same
     * filter values.
     */
    private boolean _lot_clear=true;

    final LotDataService service;

    FirstLotTask( LotDataService service, ProductRef2 _product, Callback _callback, boolean lot_clear, boolean bulk_only )  {
        this.service = service;

        product  = _product;
        callback = _callback;

        _lot_clear = lot_clear;
        _bulk_only = bulk_only;
    }

    @Override
    public void run() {
        try {
            // findFirstLot reads the "Lots" list from this record and keeps only its first entry.
            result = service.dataAccess.getBatches(product,_lot_clear,_bulk_only);

        } catch (DatabaseException ex) {
            error = ex;
            
        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);
   
        } finally {
            callback.complete();
            
        }
    }
}
