package unnamed;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/** The loyalty discounts of the receipt's customer to choose from; row 0 is no discount. */
class DiscountPanel extends JPanel implements SelectionPanel {

    private final JList<String> list;
    private final JLabel text = new JLabel();

    DiscountPanel(CustomerHandler handler) {
        super(new BorderLayout());
        DefaultListModel<String> rows = new DefaultListModel<String>();
        rows.addElement("Bez rabatu");
        for (LoyaltyDiscount d : handler.discountList()) {
            rows.addElement(String.join(", ", d.getCodes()));
        }
        list = new JList<String>(rows);
        list.setSelectedIndex(0);
        add(text, BorderLayout.NORTH);
        add(list, BorderLayout.CENTER);
    }

    @Override
    public Selection getSelection() {
        final int index = Math.max(0, list.getSelectedIndex());
        return () -> index;
    }

    @Override
    public void select(int index) {
        list.setSelectedIndex(index);
    }

    @Override
    public void setText(String value) {
        text.setText(value);
    }
}
