/*
 * When run, reads the counters record of the cashier key and returns it as a one-element array, so
 * callers always get exactly one PaymentFormCounter.
 */
package unnamed;

// The payment counters of a cashier report document (CashDeskService.getPaymentFormCountersOf).
class PaymentFormCountersTask extends CashDeskTask<PaymentFormCounter[]> {

    private final ProductRef2 cashierRef;

    PaymentFormCountersTask(CashDeskService service, Callback latch, ProductRef2 cashierRef) {
        super(service, latch);
        this.cashierRef = cashierRef;
    }

    @Override
    PaymentFormCounter[] call() throws Exception {
        return new PaymentFormCounter[] { new PaymentFormCounter(data.readPaymentCounters(cashierRef)) };
    }
}
