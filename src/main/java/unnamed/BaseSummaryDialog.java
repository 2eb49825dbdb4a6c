/*
 * Builds a two-column grid of caption and value labels from the configured Fields list, keeping
 * only the entries the subclass accepts. setTotals later fills the value labels with totals looked
 * up by field name.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The totals panel of a document list window: one caption and value a summed field. The fields
 * are the columns configured under [dialogId] Fields that the subclass counts as summary fields;
 * the panel is at least preferredSize, and larger where its captions and values need it.
 */
public abstract class BaseSummaryDialog extends JPanel {

    protected final ButtonFactory buttonFactory;
    protected final Config config;
    protected final Logger logger;
    protected final String dialogId;
    private final ListDefinition fields = new ListDefinition();
    private final Map<String, JLabel> values = new LinkedHashMap<String, JLabel>();

    public BaseSummaryDialog(ButtonFactory buttonFactory, Config config, Logger logger, String dialogId, Dimension preferredSize) {
        super(new GridLayout(0, 2));
        this.buttonFactory = buttonFactory;
        this.config = config;
        this.logger = logger;
        this.dialogId = dialogId;
        setMinimumSize(preferredSize);
        // isSummaryField runs inside this constructor, before any subclass field is initialised,
        // so an override must not rely on those fields.
        for (ListEntry entry : ConfigLoader.load(config, dialogId, "Fields").list()) {
            if (isSummaryField(entry.getData())) {
                fields.add(entry);
                add(new JLabel(entry.getLabel()));
                JLabel value = new JLabel("");
                // Keyed by the entry's data name, in configuration order, so setTotals can find
                // each value label.
                values.put(entry.getData(), value);
                add(value);
            }
        }
    }

    public abstract boolean isSummaryField(String fieldName);

    public ListDefinition getFields() {
        return fields;
    }

    // Shows the totals of the summary fields, by field name (DocumentWorker.getTotals).
    public void setTotals(Map<String, BigDecimal> totals) {
        for (Map.Entry<String, JLabel> value : values.entrySet()) {
            BigDecimal total = totals.get(value.getKey());
            // Fields missing from totals are blanked. The rest show two decimals rounded half up,
            // so 12.345 becomes 12.35 and 7 becomes 7.00.
            value.getValue().setText(total == null ? "" : total.setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
    }
}
