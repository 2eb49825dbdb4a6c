/*
 * When run, reads the payment form row of the given key through the inherited data layer; unlike
 * its sibling tasks, the constructor takes the key before the latch.
 */
package unnamed;

// One payment form row (CashDeskService.getPaymentForm).
class PaymentFormTask extends CashDeskTask<DataRecord> {

    private final ProductRef2 formRef;

    PaymentFormTask(CashDeskService service, ProductRef2 formRef, Callback latch) {
        super(service, latch);
        this.formRef = formRef;
    }

    @Override
    DataRecord call() throws Exception {
        return data.readPaymentForm(formRef);
    }
}
