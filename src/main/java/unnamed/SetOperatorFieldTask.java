/*
 * Operator task that writes one setting value, with its sub type, into an operator's configuration
 * profile and returns nothing.
 */
package unnamed;

import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.OperatorField;

// Writes one operator setting (CashierOperatorService.setOperatorField).
class SetOperatorFieldTask extends OperatorTask<Void> {

    private final ProductRef2 operatorId;
    private final OperatorField field;
    private final String value;
    private final String subType;

    SetOperatorFieldTask( CashierOperatorService service, Callback connection, ProductRef2 operatorId, OperatorField field, String value, String subType ) {
        super(service, connection);
        this.operatorId = operatorId;
        this.field = field;
        this.value = value;
        this.subType = subType;
    }

    @Override
    Void call() throws Exception {
        // The key is found by the field's constant name, so each OperatorField used here needs an
        // OperatorConfigKey of the same name. Otherwise valueOf throws IllegalArgumentException.
        service.dataAccess.updateOperatorConfigProfile( operatorId, OperatorConfigKey.valueOf( field.name() ), subType, value );
        return null;
    }
}
