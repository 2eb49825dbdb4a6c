/*
 * Holds one currency and the payment-form totals added to it, in the order they were added;
 * ShiftReportBuilder fills it from a CurrencyInfo entry and ShiftData collects it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// One currency of a shift with the totals of its payment forms.
public class ShiftCurrency {

    private final Currency currency;
    private final List<ShiftPaymentForm> paymentForms = new ArrayList<ShiftPaymentForm>();

    public ShiftCurrency(Currency currency) {
        this.currency = currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void addShiftPaymentForm(ShiftPaymentForm form) {
        paymentForms.add(form);
    }

    public int getShiftPaymentFormCount() {
        return paymentForms.size();
    }

    /**
     * i runs from 0 to getShiftPaymentFormCount() - 1.
     */
    public ShiftPaymentForm getShiftPaymentForm(int i) {
        return paymentForms.get(i);
    }
}
