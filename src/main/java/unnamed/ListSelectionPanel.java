/*
 * Shows a caption label above a JList of rows. getSelection reports the chosen index, and select
 * moves the selection.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/** A list of rows under a line of text, with row 0 selected at first (the customer window's choices). */
class ListSelectionPanel extends JPanel implements SelectionPanel {

    private final JList<String> list;
    private final JLabel text = new JLabel();

    ListSelectionPanel(DefaultListModel<String> rows) {
        super(new BorderLayout());
        list = new JList<String>(rows);
        // On an empty model, JList ignores index 0, so nothing is selected.
        list.setSelectedIndex(0);
        add(text, BorderLayout.NORTH);
        add(list, BorderLayout.CENTER);
    }

    @Override
    public Selection getSelection() {
        // The index is read now and captured, so the returned Selection does not follow later
        // changes. With nothing selected (-1) it reports 0.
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
