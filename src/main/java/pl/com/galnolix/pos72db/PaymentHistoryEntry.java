/*
 * Turns the stored payment history text into immutable entries, each holding form and currency ids
 * and three amounts built by AmountFactory. parse is the only path from text to entries; the
 * constructor serves callers that already hold the values.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * One earlier payment of a receipt, as kept in its payment history (ReceiptDescription type 27):
 * entries separated by '|', each "PaymentFormId;CurrencyId;Total;Value;Change".
 */
public class PaymentHistoryEntry {

    private final int paymentFormId;
    private final int currencyId;
    private final Amount total;
    private final Amount value;
    private final Amount change;

    public PaymentHistoryEntry(int paymentFormId, int currencyId, Amount total, Amount value, Amount change) {
        this.paymentFormId = paymentFormId;
        this.currencyId = currencyId;
        this.total = total;
        this.value = value;
        this.change = change;
    }

    /** The entries of the text; null when an entry is not of that form. */
    public static PaymentHistoryEntry[] parse(String history) {
        ArrayList<PaymentHistoryEntry> list = new ArrayList<PaymentHistoryEntry>();
        try {
            // The whole text and each entry are trimmed, so "1;1;10;20;10 | 2;1;5;5;0" gives two
            // entries. A trailing '|' adds no entry, because split drops trailing empty parts.
            for (String entry : history.trim().split("\\|")) {
                String[] f = entry.trim().split(";");
                // Any fields beyond the fifth are ignored.
                list.add(new PaymentHistoryEntry(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                        AmountFactory.parse(f[2].trim()), AmountFactory.parse(f[3].trim()), AmountFactory.parse(f[4].trim())));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return list.toArray(new PaymentHistoryEntry[list.size()]);
    }

    public int getPaymentFormId() {
        return paymentFormId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public Amount getTotal() {
        return total;
    }

    public Amount getValue() {
        return value;
    }

    public Amount getChange() {
        return change;
    }
}
