/*
 * Reads one configuration value of an operator through the service's data access and returns it as
 * a string.
 */
package unnamed;

import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.OperatorField;

// Reads one operator setting (CashierOperatorService.readOperatorName); subType is the default value.
class ReadOperatorNameTask extends OperatorTask<String> {

    private final ProductRef2 operatorId;
    private final OperatorField field;
    private final String subType;

    ReadOperatorNameTask( CashierOperatorService service, ProductRef2 operatorId, Callback connection, OperatorField field, String subType ) {
        super(service, connection);
        this.operatorId = operatorId;
        this.field = field;
        this.subType = subType;
    }

    @Override
    String call() throws Exception {
        // The field is turned into a key by its constant name, so OperatorConfigKey needs an entry
        // named like each OperatorField used here; the default travels as the last argument.
        return service.dataAccess.readOperatorConfigProfile( operatorId, OperatorConfigKey.valueOf( field.name() ), subType );
    }
}
