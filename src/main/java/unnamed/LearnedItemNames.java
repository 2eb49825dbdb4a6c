/*
 * Works on a buyer's learned price names. createKey normalizes a text into a key, exists checks
 * whether another name clashes with it, and addEntry stores a name under its key on the buyer.
 */
package unnamed;

import java.util.Locale;

// The price names a buyer has learned, each under a key made from its text (case and spacing ignored).
public class LearnedItemNames {

    private final InvoiceParty buyer;

    public LearnedItemNames(InvoiceParty buyer) {
        this.buyer = buyer;
    }

    public String createKey(String text) {
        // For example, "  cola   0,5l " becomes "COLA 0,5L"; the Polish locale uppercases letters
        // such as ł to Ł.
        return text.trim().replaceAll("\\s+", " ").toUpperCase(new Locale("pl", "PL"));
    }

    // whether a name other than the one at exceptIndex (-1: none) has that key; false when the buyer's names cannot be read
    public boolean exists(String key, int exceptIndex) {
        try {
            // exceptIndex lets the entry being edited be skipped, so it does not clash with
            // itself.
            for (int i = 0; i < buyer.getPriceNameCount(); i++) {
                ItemPriceTable entry = buyer.getPriceTable(i);
                // Null entries are skipped rather than compared.
                if (i != exceptIndex && entry != null && key.equals(entry.getKey())) {
                    return true;
                }
            }
        } catch (ReceiptException2 e) {
            return false;
        }
        return false;
    }

    public void addEntry(String text, String key) {
        buyer.addPriceEntry(text, new ItemPriceTable(key));
    }
}
