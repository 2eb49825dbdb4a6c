/*
 * A CashDeskTask bound to one ProductRef2; its call reads the payment form rows for that ref and
 * returns them turned into entries.
 */
package unnamed;

// The payment forms of a document, as entries (CashDeskService.getPaymentFormsOf).
class PaymentFormsTask extends CashDeskTask<PaymentFormEntry[]> {

    private final ProductRef2 cashierRef;

    PaymentFormsTask(CashDeskService service, ProductRef2 cashierRef, Callback latch) {
        super(service, latch);
        this.cashierRef = cashierRef;
    }

    @Override
    PaymentFormEntry[] call() throws Exception {
        // The cursor read for cashierRef goes through toEntries, so the caller gets an array
        // rather than an open cursor.
        return toEntries(data.readPaymentFormsByReceipt(cashierRef));
    }
}
