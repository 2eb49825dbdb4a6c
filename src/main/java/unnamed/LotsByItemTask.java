/*
 * Collects lot stocks for an array of product references through findLots on a worker thread, for
 * LotDataService.findLotStocks. The resulting map or the wrapped error is stored before the
 * callback is signalled.
 */
package unnamed;

import java.util.HashMap;

class LotsByItemTask implements Runnable {

    DatabaseException error = null;
    private Callback callback = null;

    private ProductRef2[] products;

    /**
     * This is a map rather than the result field the other tasks use, and findLotStocks returns it
     * as is.
     */
    HashMap<String,LotStock> stocks;

    final LotDataService service;

    LotsByItemTask( LotDataService service, ProductRef2[] _products, Callback _callback ) 
    {
        this.service = service;
        error=null;
        callback=null;

        products = _products;
        callback = _callback;
    }

    public void run() {
        try {
            stocks = service.dataAccess.findLots(products);
            
        } catch (DatabaseException ex) {
            error = ex;
            
        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);
            
        } finally {
            callback.complete();
            
        }
    }

}
