/*
 * Minimal view of one sale payment; the two default methods only forward to getPaymentForm and
 * getValue, so implementers provide just the four abstract methods.
 */
package unnamed;

// One payment of a sale: its form, value, value in the payment's currency and description.
public interface PaymentEntry {

    PaymentForm getPaymentForm();

    Amount getValue();

    Amount getValueInCurrency();

    String getDescription();

    // one-line aliases for InvoiceEditorImpl
    default PaymentForm getForm() {
        return getPaymentForm();
    }

    default Amount getAmount() {
        return getValue();
    }
}
