/*
 * Computes values for one selected line of a document's DocItems list. selectLine must be called
 * before lineGross or lineDiscount, because both read that line's prices.
 */
package unnamed;

import java.math.BigDecimal;

// Gross value and discount of one line (DocItems) of a sales document.
public class LineCalculator {

    private final RecordList items;
    private DataRecord line;

    public LineCalculator(DataRecord document) {
        this.items = document.getList("DocItems");
    }

    public void selectLine(int index) {
        line = (DataRecord) items.get(index);
    }

    // Quantity times the line price after discount (Price, else BasePrice), to the grosz.
    public Amount lineGross(Amount quantity) {
        // A line with no Price is valued at its BasePrice, which gives it no discount.
        BigDecimal price = line.hasValue("Price") ? line.getDecimal("Price") : line.getDecimal("BasePrice");
        return quantity.multiply(AmountFactory.of(price)).setScale(2);
    }

    // Quantity times the base price, less the line's gross value.
    public Amount lineDiscount(Amount quantity, Amount basePrice) {
        // For example, quantity 2, base price 10.00 and Price 9.00 give 20.00 - 18.00 = 2.00.
        return quantity.multiply(basePrice).setScale(2).subtract(lineGross(quantity));
    }
}
