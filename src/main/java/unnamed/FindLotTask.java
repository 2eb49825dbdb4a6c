/*
 * Runs a findBatch query on a worker thread using a product, two amounts and a lot number, for
 * LotDataService.findLot. The outcome goes into result or error, and the callback is signalled
 * last.
 */
package unnamed;

class FindLotTask implements Runnable {

    DatabaseException error = null;
    private Callback callback = null;

    private ProductRef2 product;
    private Amount amount ;
    private String lotNr;
    private Amount secondAmount;

    DataRecord result;

    final LotDataService service;

    FindLotTask( LotDataService service, ProductRef2 _productRef, Amount _expiryDate, 
                 String _lotNr, Amount _loadUnit, Callback _callback ) 
    {
        this.service = service;
        error=null;
        callback=null;

        product = _productRef;
        // findLot passes its _expiryDate argument here, and it becomes the second argument of
        // findBatch.
        amount = _expiryDate;
        lotNr  = _lotNr;
        secondAmount = _loadUnit;

        callback = _callback;
    }

    public void run() {
        try {
            // A null result is allowed and makes findLot return null.
            result = service.dataAccess.findBatch(product,this.amount, lotNr, secondAmount);

        } catch (DatabaseException ex) {
            this.error = ex;
            
        } catch (RuntimeException ex) {
            this.error = new DatabaseException(ex.getMessage(), ex);
            
        } finally {
            callback.complete();
            
        }
    }

}
