package unnamed;

import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.OperatorField;

// Writes one operator setting (CashierOperatorService.setOperatorField).
class SetOperatorFieldTask implements Runnable {

    private final CashierOperatorService service;
    private final Callback connection;
    private final ProductRef2 operatorId;
    private final OperatorField field;
    private final String value;
    private final String subType;
    DatabaseException error;

    SetOperatorFieldTask( CashierOperatorService service, Callback connection, ProductRef2 operatorId, OperatorField field, String value, String subType ) {
        this.service = service;
        this.connection = connection;
        this.operatorId = operatorId;
        this.field = field;
        this.value = value;
        this.subType = subType;
    }

    @Override
    public void run() {
        try {
            service.dataAccess.updateOperatorConfigProfile( operatorId, OperatorConfigKey.valueOf( field.name() ), subType, value );
        } catch( DatabaseException e ) {
            error = e;
        } finally {
            connection.complete();
        }
    }
}
