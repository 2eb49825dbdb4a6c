/*
 * A CurrencyPaymentList backed by a plain list of CurrencyPayment, which size and get read
 * straight through.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// Payment method of a stored document: its payments per currency (its change is not supported on the pcm72 database).
public class PaymentMethod implements CurrencyPaymentList {

    /**
     * Held as passed in, not copied, so changes the caller makes to that list show up here.
     */
    private final List<CurrencyPayment> payments;

    public PaymentMethod() {
        // The no-argument form starts from a fresh empty ArrayList, so size is 0 until payments
        // are added through the list.
        this(new ArrayList<CurrencyPayment>());
    }

    public PaymentMethod(List<CurrencyPayment> payments) {
        this.payments = payments;
    }

    @Override
    public int size() {
        return payments.size();
    }

    @Override
    public CurrencyPayment get(int index) {
        return payments.get(index);
    }
}
