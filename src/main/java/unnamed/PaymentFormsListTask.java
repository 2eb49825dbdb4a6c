/*
 * A CashDeskTask that takes no argument of its own; its call hands back the payment form array
 * read by data.getPaymentForms.
 */
package unnamed;

// The payment forms of the database (CashDeskService.getPaymentForms).
class PaymentFormsListTask extends CashDeskTask<PaymentForm[]> {

    PaymentFormsListTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    PaymentForm[] call() throws Exception {
        return data.getPaymentForms();
    }
}
