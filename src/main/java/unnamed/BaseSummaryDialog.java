package unnamed;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The totals panel of a document list window: one caption and value a summed field. The fields
 * are the columns configured under [dialogId] Fields that the subclass counts as summary fields.
 */
public abstract class BaseSummaryDialog extends JPanel {

    protected final ButtonFactory buttonFactory;
    protected final Config config;
    protected final Logger logger;
    protected final String dialogId;
    private final ListDefinition fields = new ListDefinition();

    public BaseSummaryDialog(ButtonFactory buttonFactory, Config config, Logger logger, String dialogId, Dimension preferredSize) {
        super(new GridLayout(0, 2));
        this.buttonFactory = buttonFactory;
        this.config = config;
        this.logger = logger;
        this.dialogId = dialogId;
        setPreferredSize(preferredSize);
        for (ListEntry entry : ConfigLoader.load(config, dialogId, "Fields").list()) {
            if (isSummaryField(entry.getData())) {
                fields.add(entry);
                add(new JLabel(entry.getLabel()));
                add(new JLabel(""));
            }
        }
    }

    public abstract boolean isSummaryField(String fieldName);

    public ListDefinition getFields() {
        return fields;
    }
}
