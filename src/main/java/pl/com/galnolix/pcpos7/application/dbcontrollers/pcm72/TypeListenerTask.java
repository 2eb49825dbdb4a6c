package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;
import unnamed.DataType;
import unnamed.RecordCursor;

// Loads all rows of one data type and hands them to the controller's listeners of that type.
class TypeListenerTask implements Runnable {

    private final PcmDbController controller;
    private final DataType type;

    TypeListenerTask(PcmDbController controller, DataType type) {
        this.controller = controller;
        this.type = type;
    }

    public void run() {
        try {
            RecordCursor cursor = read();
            if (cursor != null) {
                controller.notifyListeners(cursor, type, true);
            }
        } catch (Exception e) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmDbController:addListener] " + type, e);
        }
    }

    private RecordCursor read() throws Exception {
        switch (type) {
            case PRODUCT: return controller.getAllProducts();
            case UNIT_NAME: return controller.loadUnitNames();
            case VAT_RATE: return controller.loadVatRates();
            case OPERATOR: return controller.loadOperators();
            case PAYMENT_FORM: return controller.loadPaymentForms();
            case CURRENCY: return controller.fetchAllCurrencies();
            case PRODUCT_GROUP: return controller.readProductGroups();
            case CATEGORY: return controller.fetchAllCategories();
            case BARCODE_FORMAT: return controller.fetchAllBarcodeFormats();
            case CUSTOMER_CARD_FORMAT: return controller.fetchAllCustomerCardFormats();
            case DISCOUNT_LEVEL: return controller.fetchAllDiscountLevels();
            case CUSTOMER: return controller.fetchAllCustomers();
            default: return null;
        }
    }
}
