/*
 * Fetches lot entry records for one document id through findLotEntriesForDocument on a worker
 * thread. The results feed LotDataService.findLotEntriesForDocument, and the callback is signalled
 * after the result or error is set.
 */
package unnamed;

class LotsForDocumentTask implements Runnable {

    RecordList result = null;
    DatabaseException error = null;
    private Callback callback = null;

    private ProductRef2 docId = null;

    final LotDataService service;

    public LotsForDocumentTask(LotDataService service, ProductRef2 _docId, Callback _callback) { 
        this.service = service;
        
        docId = _docId;
        callback = _callback;
    }

    @Override
    public void run() {
        try {
            // Each record in this list becomes one StoredLotEntry in the caller.
            result = service.dataAccess.findLotEntriesForDocument(docId);

        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            // Wrapping lets the caller treat runtime failures the same way as database errors.
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            callback.complete();

        }
    }

}
