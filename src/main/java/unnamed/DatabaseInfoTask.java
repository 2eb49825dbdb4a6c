/*
 * Runs data.readDatabaseInfo() inside the CashDeskTask machinery, passing service and latch to the
 * superclass; getResult returns the inherited result field.
 */
package unnamed;

// The information record of the database (CashDeskService.saveDocument).
class DatabaseInfoTask extends CashDeskTask<DataRecord> {

    DataRecord getResult() {
        return result;
    }

    DatabaseInfoTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    DataRecord call() throws Exception {
        return data.readDatabaseInfo();
    }
}
