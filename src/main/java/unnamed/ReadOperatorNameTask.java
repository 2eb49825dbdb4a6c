package unnamed;

import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.OperatorField;

// Reads one operator setting (CashierOperatorService.readOperatorName); subType is the default value.
class ReadOperatorNameTask implements Runnable {

    private final CashierOperatorService service;
    private final ProductRef2 operatorId;
    private final Callback connection;
    private final OperatorField field;
    private final String subType;
    DatabaseException error;
    String result;

    ReadOperatorNameTask( CashierOperatorService service, ProductRef2 operatorId, Callback connection, OperatorField field, String subType ) {
        this.service = service;
        this.operatorId = operatorId;
        this.connection = connection;
        this.field = field;
        this.subType = subType;
    }

    @Override
    public void run() {
        try {
            result = service.dataAccess.readOperatorConfigProfile( operatorId, OperatorConfigKey.valueOf( field.name() ), subType );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
