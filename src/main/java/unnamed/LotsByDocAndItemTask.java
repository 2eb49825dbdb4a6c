/*
 * Fetches a lot record for a pair of references through getBatchRange on a worker thread, for
 * LotDataService.findLotsByDocAndItem. Success sets result and failure sets error, and the
 * callback is signalled last.
 */
package unnamed;

class LotsByDocAndItemTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;

    private ProductRef2 lotNumber;
    private ProductRef2 productId;
    
    private Callback callback = null;

    final LotDataService service;

    LotsByDocAndItemTask( LotDataService service, ProductRef2 _lotNumber, ProductRef2 _productId, Callback _callback ) {
        this.service = service;
        this.lotNumber = _lotNumber;
        this.productId = _productId;
        this.callback = _callback;
    }

    public void run() {
        try {
            // The caller reads the "Lots" list of this single record to build its Lot array.
            result = service.dataAccess.getBatchRange(lotNumber,productId);

        } catch (DatabaseException ex) {
            error = ex;
        
        } catch (RuntimeException ex) {
            // Runtime failures are kept as the cause, so the caller's single error check covers
            // them.
            error = new DatabaseException(ex.getMessage(), ex);
        
        } finally {
            callback.complete();

        }
    }

}
