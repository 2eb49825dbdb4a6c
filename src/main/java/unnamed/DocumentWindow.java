/*
 * Builds a list window around one DocumentWorker and its model. The constructor makes one combo
 * box per filter label. Choosing a value stores it in the model and starts an asynchronous reload,
 * and the reload then refills the model on the Swing thread. Every model change pushes the
 * worker's totals into the controller's summary panel; this works because the worker replaces its
 * totals before it sets the rows. Single-row selections go to the controller, and getSelectedRefs
 * maps all selected rows to document ids through the controller.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A back-office document list: the filter bar (flag), the table of documents, the summary panel
 * (the worker's totals) and the action buttons. Choosing a filter value reloads the list.
 */
public class DocumentWindow extends JPanel {

    private final DocumentWorker worker;
    private final ButtonFactory buttonFactory;
    private final DocumentController controller;
    private final JTable table;
    private final JPanel filterBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    public DocumentWindow(DocumentWorker worker, ButtonFactory buttonFactory, DocumentController controller) {
        super(new BorderLayout());
        this.worker = worker;
        this.buttonFactory = buttonFactory;
        this.controller = controller;
        final DocumentListModel model = worker.getModel();
        for (Map.Entry<String, String> filter : model.getFilterLabels().entrySet()) {
            final String key = filter.getKey();
            final List<String> values = new ArrayList<String>();
            final JComboBox<String> box = new JComboBox<String>();
            // values is kept parallel to the combo items, so combo index i maps to values.get(i);
            // the null at index 0 clears the filter.
            values.add(null);
            box.addItem("Wszystkie");
            for (Map.Entry<String, String> option : model.getFilterOptions(key).entrySet()) {
                values.add(option.getKey());
                box.addItem(option.getValue());
            }
            // The listener is attached only after the items are added, so the selection Swing
            // makes while the box is being filled does not trigger a reload.
            box.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The filter is stored before refresh so that the reload reads the new choice.
                    model.setFilter(key, values.get(box.getSelectedIndex()));
                    refresh();
                }
            });
            filterBar.add(new JLabel(filter.getValue()));
            filterBar.add(box);
        }
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int row = table.getSelectedRow();
                // Adjusting events are skipped so one selection gesture reports once; a cleared
                // selection gives -1 and is ignored.
                if (!e.getValueIsAdjusting() && row >= 0) {
                    // The view row is converted to a model row, so a sorted table still passes the
                    // right record.
                    DocumentWindow.this.controller.onSelected(model.getRecord(table.convertRowIndexToModel(row)));
                }
            }
        });
        // the summary panel shows the totals of the rows loaded
        model.addTableModelListener(e -> controller.getSummary().setTotals(worker.getTotals()));
        JPanel south = new JPanel(new BorderLayout());
        south.add(controller.getSummary(), BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        add(filterBar, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public DocumentWorker getWorker() {
        return worker;
    }

    // the button runs the action; with auto refresh the list reloads after it
    public void addButton(KeyButton button, final ActionListener action) {
        // The action runs first, and only then does the optional reload start, so the list
        // reflects what the action did.
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
                if (controller.isAutoRefresh()) {
                    refresh();
                }
            }
        });
        buttons.add(button);
    }

    // a button that already carries its action
    public void addButton(KeyButton button) {
        // No auto refresh is wrapped around this button.
        buttons.add(button);
    }

    public void setMultiSelect(boolean multi) {
        // In multi-select mode the listener still reports only the lead row, but getSelectedRefs
        // returns every selected row.
        table.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    // shows the filter bar or hides it
    public void setFlag(boolean showFilters) {
        filterBar.setVisible(showFilters);
    }

    // a shown window loads its list
    public void setVisibleFlag(boolean visible) {
        // Every time the window is shown it reloads, not only the first time.
        setVisible(visible);
        if (visible) {
            refresh();
        }
    }

    public void refresh() {
        // The reload runs on the loader and returns at once; the table changes later.
        worker.reload();
    }

    public int getRowCount() {
        // This counts view rows, so it is the number shown after any filtering the table does.
        return table.getRowCount();
    }

    public void selectRows(int first, int last) {
        // Indices are view rows, both ends inclusive; in single-selection mode Swing keeps only
        // last.
        table.getSelectionModel().setSelectionInterval(first, last);
    }

    public ProductRef2[] getSelectedRefs() {
        int[] rows = table.getSelectedRows();
        ProductRef2[] refs = new ProductRef2[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Each row goes from view to model and from record to id through the controller,
            // keeping the refs in the table's selection order.
            refs[i] = controller.getDocumentId(worker.getModel().getRecord(table.convertRowIndexToModel(rows[i])));
        }
        return refs;
    }
}
