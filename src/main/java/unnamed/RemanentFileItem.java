/*
 * Keeps an item's fields as raw text and parses a quantity only when it is asked for. A bad
 * quantity therefore surfaces at the getter, with its line number, rather than while the file is
 * read.
 */
package unnamed;

import java.math.BigDecimal;

// One item of an inventory file: a barcode, the counted quantity and (optionally) the stock quantity.
public class RemanentFileItem {

    private final int line;
    private final String barcode;
    private final String quantity;
    /**
     * Null when the file line had no third field.
     */
    private final String stockQuantity;

    public RemanentFileItem(int line, String barcode, String quantity, String stockQuantity) {
        this.line = line;
        this.barcode = barcode;
        this.quantity = quantity;
        this.stockQuantity = stockQuantity;
    }

    public String getBarcode() {
        return barcode;
    }

    // the counted quantity
    public Amount getQuantity() throws RemanentFileException {
        return parse(quantity);
    }

    // the stock quantity the collector recorded with the count
    public Amount getStockQuantity() throws RemanentFileException {
        return parse(stockQuantity);
    }

    // a decimal with a point or a comma
    private Amount parse(String text) throws RemanentFileException {
        // A missing or blank field is an error, not zero.
        if (text == null || text.trim().isEmpty()) {
            throw new RemanentFileException("Brak ilości w wierszu " + line);
        }
        try {
            // A decimal comma becomes a point, so "2,5" and "2.5" both give 2.5, while a value
            // with two separators such as "1.000,5" fails to parse.
            return AmountFactory.of(new BigDecimal(text.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            throw new RemanentFileException("Błędna ilość w wierszu " + line + ": " + text, e);
        }
    }
}
