/*
 * Registered for PAYMENT_FORM data; each delivered cursor goes to the proxy's paymentForms list,
 * and the synchronous flag is not passed on.
 */
package unnamed;

/** Loads the payment forms the engine reads into the receipt proxy's list. */
class ReloadTask implements DataListener2 {

    final ReceiptDbProxy owner;

    ReloadTask(ReceiptDbProxy owner) {
        this.owner = owner;
    }

    @Override
    public DataType getType() {
        return DataType.PAYMENT_FORM;
    }

    @Override
    public void load(RecordCursor records, boolean synchronous) {
        owner.paymentForms.load(records);
    }
}
