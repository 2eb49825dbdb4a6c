package unnamed;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/** Whether the receipt's customer spends loyalty points; row 0 spends none, row 1 the points held. */
class PointsPanel extends JPanel implements SelectionPanel {

    private final JList<String> list;
    private final JLabel text = new JLabel();

    PointsPanel(CustomerHandler handler) {
        super(new BorderLayout());
        DefaultListModel<String> rows = new DefaultListModel<String>();
        rows.addElement("Bez wykorzystania punktów");
        Amount points = handler.bonusPoints();
        if (points != null && points.isPositive()) {
            rows.addElement("Punkty: " + points.format("0.00"));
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
