/*
 * Runs findLotsForReceiptItem for one integer index on a worker thread, for
 * LotDataService.findLotSummaries. The record list or the wrapped error is stored before the
 * callback is signalled.
 */
package unnamed;

class LotsByIndexTask implements Runnable {

    RecordList result = null;
    DatabaseException error = null;
    private Callback callback = null;

    private int index;

    final LotDataService service;

    public LotsByIndexTask(LotDataService service, int _index, Callback _callback) { 
        this.service = service;
        index    = _index;
        callback = _callback;
    }

    public void run() {
        try {
            // The query is not filtered for cleared lots; findLotSummaries filters the results
            // afterwards.
            result = service.dataAccess.findLotsForReceiptItem(index);

        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            callback.complete();

        }
    }

}
