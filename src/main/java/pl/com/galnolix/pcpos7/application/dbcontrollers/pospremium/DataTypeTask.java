/*
 * Reads every record of one data type from the controller and passes them to that type's
 * listeners. read picks the controller method by type and returns null for types that have no full
 * read, so run then dispatches nothing. A failed read or dispatch is logged at WARNING and
 * reported through the controller's reportError, and is not rethrown.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.logging.Level;

import unnamed.DataType;
import unnamed.RecordCursor;

// Hands all records of one data type to the controller's listeners of that type (queued on the
// synchronization task when a listener registers on a local station).
class DataTypeTask implements Runnable {

    private final PosPremiumController owner;
    private final DataType type;

    DataTypeTask(PosPremiumController owner, DataType type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        try {
            RecordCursor records = read();
            if (records != null) {
                // The third argument is true only for PRODUCT.
                owner.dispatchToListeners(records, type, type == DataType.PRODUCT);
            }
        } catch (Exception e) {
            owner.getLogger().log(Level.WARNING, "Odczyt danych typu " + type + " nie powiódł się", e);
            owner.reportError(e);
        }
    }

    // The dictionaries, products and promotion rules; other types have no full read.
    private RecordCursor read() throws Exception {
        switch (type) {
            case BARCODE_FORMAT: return owner.getRegisterList();
            case CATEGORY: return owner.getCategoryList();
            case CURRENCY: return owner.getCurrencyList();
            case CUSTOMER_CARD_FORMAT: return owner.getCardFormats();
            case DISCOUNT_LEVEL: return owner.getDiscountLevels();
            case OPERATOR: return owner.loadOperators();
            case PAYMENT_FORM: return owner.loadPaymentForms();
            case PRODUCT_GROUP: return owner.loadProductGroups();
            case UNIT_NAME: return owner.loadUnits();
            case VAT_RATE: return owner.loadVatRates();
            case PRODUCT: return owner.readAllProducts();
            // Promotion rules are read with a null argument to readItemsSince.
            case RULE: return owner.readItemsSince(null);
            // Every type not listed above yields null.
            default: return null;
        }
    }
}
