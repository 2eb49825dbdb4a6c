/*
 * Runs as a task that reloads one data type and hands the resulting cursor to the owner's
 * dispatchResult. run chooses the source database, and readAll maps the type to the controller's
 * loader for it. A DatabaseException is logged with the type and not rethrown, so the task never
 * fails whoever runs it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;

import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.RecordCursor;

/**
 * Gives the data listeners of one data type the current list of that type, read from the remote
 * database while it is in use, else from the local one.
 */
class DataTypeNotifier implements Runnable {

    private final MainDbController owner;
    private final DataType dataType;

    DataTypeNotifier(MainDbController owner, DataType dataType) {
        this.owner = owner;
        this.dataType = dataType;
    }

    @Override
    public void run() {
        PcmDbController remote = owner.getRemoteController();
        // The remote controller is used only when the owner is not local-only and the remote one
        // reports itself valid; otherwise the owner's local controller is used, cast to
        // PcmDbController.
        PcmDbController source = !owner.isLocalOnly() && remote.isValid() ? remote : (PcmDbController) owner.getLocalController();
        try {
            RecordCursor cursor = readAll(source, dataType);
            // A null cursor, from a type with no loader, dispatches nothing.
            if (cursor != null) {
                owner.dispatchResult(cursor, dataType);
            }
        } catch (DatabaseException e) {
            MainDbController.getLogger().log(Level.WARNING, "[TMainDbController:DataTypeNotifier] " + dataType, e);
        }
    }

    // Every record of the type, or null for a type that has no list.
    static RecordCursor readAll(PcmDbController controller, DataType type) throws DatabaseException {
        // A DataType that should reach listeners needs a case here; every other type falls to
        // default and returns null.
        switch (type) {
            case UNIT_NAME:
                return controller.loadUnitNames();
            case VAT_RATE:
                return controller.loadVatRates();
            case OPERATOR:
                return controller.loadOperators();
            case PAYMENT_FORM:
                return controller.loadPaymentForms();
            case CURRENCY:
                return controller.fetchAllCurrencies();
            case CUSTOMER:
                return controller.fetchAllCustomers();
            case BARCODE_FORMAT:
                return controller.fetchAllBarcodeFormats();
            case DISCOUNT_LEVEL:
                return controller.fetchAllDiscountLevels();
            case CATEGORY:
                return controller.fetchAllCategories();
            case CUSTOMER_CARD_FORMAT:
                return controller.fetchAllCustomerCardFormats();
            case PRODUCT_GROUP:
                return controller.readProductGroups();
            case PRODUCT:
                return controller.getAllProducts();
            default:
                return null;
        }
    }
}
