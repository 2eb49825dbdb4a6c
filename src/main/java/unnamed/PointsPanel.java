/*
 * A list-selection panel whose rows are built once, at construction, from the handler's bonus
 * points.
 */
package unnamed;

import javax.swing.DefaultListModel;

/** Whether the receipt's customer spends loyalty points; row 0 spends none, row 1 the points held. */
class PointsPanel extends ListSelectionPanel {

    PointsPanel(CustomerHandler handler) {
        super(rows(handler));
    }

    private static DefaultListModel<String> rows(CustomerHandler handler) {
        DefaultListModel<String> rows = new DefaultListModel<String>();
        rows.addElement("Bez wykorzystania punktów");
        // Read once here, so a later change in the customer's points does not update the rows.
        Amount points = handler.bonusPoints();
        // The second row appears only for a non-null positive balance, so a one-row list means
        // there are no points to spend.
        if (points != null && points.isPositive()) {
            rows.addElement("Punkty: " + points.format("0.00"));
        }
        return rows;
    }
}
