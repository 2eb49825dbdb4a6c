/*
 * Flattens a stored receipt's payments across currencies. getEntries joins the entries in currency
 * order, then entry order, and getChange adds up the change.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// The payment method stored for a receipt.
public class ReceiptPayment extends PaymentMethod {

    // The entries of all its currencies, in order.
    public PaymentEntry[] getEntries() {
        List<PaymentEntry> entries = new ArrayList<PaymentEntry>();
        for (int i = 0; i < size(); i++) {
            for (int j = 0; j < get(i).getEntryCount(); j++) {
                entries.add(get(i).getEntry(j));
            }
        }
        return entries.toArray(new PaymentEntry[0]);
    }

    // The change given, summed over its currencies.
    public Amount getChange() {
        Amount change = AmountFactory.ZERO;
        for (int i = 0; i < size(); i++) {
            // A currency with no change is skipped; with no currencies the result is zero.
            if (get(i).getChange() != null) {
                change = change.add(get(i).getChange());
            }
        }
        return change;
    }
}
