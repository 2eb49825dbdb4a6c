/*
 * Receipt database task that stores a kitchen order number against a document reference through
 * saveKitchenOrderNumber. Both values are passed as given, and nothing is returned.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveKitchenOrderNumber.
class SaveKitchenOrderNumberTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;
    private final String number;

    SaveKitchenOrderNumberTask(ReceiptDbProxy proxy, ProductRef2 ref, String number, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
        this.number = number;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.saveKitchenOrderNumber(ref, number);
        return null;
    }
}
