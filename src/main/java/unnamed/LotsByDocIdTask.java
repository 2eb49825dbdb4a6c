/*
 * Looks up lot records for a string number through findLotsByNumber on a worker thread, for
 * LotDataService.hasNoLots. The outcome goes into result or error before the callback is
 * signalled.
 */
package unnamed;

class LotsByDocIdTask implements Runnable {

    DataRecord[] result = null;
    DatabaseException error = null;
    private Callback callback = null;
    private String docId = "";

    final LotDataService service;

    LotsByDocIdTask( LotDataService service, String _docId, Callback _callback ) {
        this.service = service;
        docId    = _docId;
        callback = _callback;
    }

    public void run() {
        try {
            // hasNoLots only tests whether this array is null or empty; the record contents are
            // not read.
            result = service.dataAccess.findLotsByNumber(docId);

        } catch (DatabaseException ex) {
            error = ex;
        
        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        
        } finally {
            // The caller's wait ends here whatever the outcome.
            callback.complete();

        }
    }

}
