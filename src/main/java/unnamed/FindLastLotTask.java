/*
 * Looks up one lot record by lot number, amount and product through getBatchByCode on a worker
 * thread. LotDataService.findLastLot reads result or error only after the callback has been
 * signalled.
 */
package unnamed;

class FindLastLotTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private ProductRef2 product;
    private Callback callback = null;
    private String lotNr = "";
    private Amount amount = null;

    final LotDataService service;

    FindLastLotTask( LotDataService service, String _lotNr, Amount _amount, ProductRef2 _productRef, Callback _callback ) {
        this.service = service;
        product  = _productRef;
        lotNr    = _lotNr;
        callback = _callback;
        amount   = _amount;
    }

    @Override
    public void run() {
        try {
            // result may stay null when nothing matches, and findLastLot then returns null.
            result = service.dataAccess.getBatchByCode(lotNr, this.amount, product);

        } catch (DatabaseException ex) {
            error = ex;
            
        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);
            
        } finally {
            // This runs in finally, so the waiting caller is released even when the query throws.
            callback.complete();
            
        }
    }

}
