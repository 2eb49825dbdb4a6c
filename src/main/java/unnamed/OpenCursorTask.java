/*
 * A CashDeskTask whose call returns the operator cursor from data.readOperators, with data taken
 * from the CashDeskTask base.
 */
package unnamed;

// The operators (CashDeskService.getOpenCursor).
class OpenCursorTask extends CashDeskTask<RecordCursor> {

    OpenCursorTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperators();
    }
}
