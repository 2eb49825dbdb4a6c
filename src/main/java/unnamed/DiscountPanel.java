/*
 * The rows are filled once, when the panel is built, from the handler's discount list at that
 * moment.
 */
package unnamed;

import javax.swing.DefaultListModel;

/** The loyalty discounts of the receipt's customer to choose from; row 0 is no discount. */
class DiscountPanel extends ListSelectionPanel {

    DiscountPanel(CustomerHandler handler) {
        super(rows(handler));
    }

    private static DefaultListModel<String> rows(CustomerHandler handler) {
        DefaultListModel<String> rows = new DefaultListModel<String>();
        rows.addElement("Bez rabatu");
        for (LoyaltyDiscount d : handler.discountList()) {
            // Each discount becomes one row of its codes joined by ", ", so row i+1 stands for
            // entry i of discountList, after the no-discount row 0.
            rows.addElement(String.join(", ", d.getCodes()));
        }
        return rows;
    }
}
