/*
 * Reads the POS groups as a cursor through the task's data access when it runs.
 */
package unnamed;

// The POS groups (CashDeskService.getClosedCursor).
class ClosedCursorTask extends CashDeskTask<RecordCursor> {

    ClosedCursorTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readPosGroups();
    }
}
