/*
 * Runs findLotIdsForReceiptItem on a worker thread with three integer arguments, for
 * LotDataService.findLotRecords. The record list or the wrapped error is stored before the
 * callback is signalled.
 */
package unnamed;

class LotRecordsTask implements Runnable {

    RecordList result = null;
    DatabaseException error = null;
    private Callback callback = null;

    private int arg1;
    private int arg2;
    private int arg3;

    final LotDataService service;

    public LotRecordsTask(LotDataService service, int _arg1, int _arg2, int _arg3, Callback _callback) { 
        this.service = service;
        arg1 = _arg1;
        arg2 = _arg2;
        arg3 = _arg3;
        callback = _callback;
    }

    public void run() {
        try {
            // The arguments keep the same order as in findLotRecords.
            result = service.dataAccess.findLotIdsForReceiptItem(arg1,arg2,arg3);

        } catch (DatabaseException ex) {
            error = ex;

        } catch (RuntimeException ex) {
            error = new DatabaseException(ex.getMessage(), ex);

        } finally {
            // Signalling in finally keeps the waiting caller from blocking after a failure.
            callback.complete();

        }
    }

}
