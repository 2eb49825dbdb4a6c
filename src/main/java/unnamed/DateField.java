/*
 * Wraps a JSpinner whose SpinnerDateModel holds java.util.Date values. setDate and getDate convert
 * to and from DatePeriod, and the editor's display pattern comes from the DateFieldType.
 * setEnabled and setFont pass each change on to the spinner, so the panel and its only child stay
 * in step.
 */
package unnamed;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date input: a spinner over a date model.
 */
public class DateField extends JPanel {

    private final JSpinner spinner;

    public DateField(DateFieldType type, ButtonFactory buttonFactory) {
        super(new BorderLayout());
        spinner = new JSpinner(new SpinnerDateModel());
        spinner.setEditor(new JSpinner.DateEditor(spinner, type.pattern));
        add(spinner, BorderLayout.CENTER);
    }

    public JSpinner getSpinner() {
        return spinner;
    }

    // null leaves the current value
    public void setDate(DatePeriod date) {
        if (date != null) {
            spinner.setValue(date.toDate());
        }
    }

    public DatePeriod getDate() {
        // The cast holds because a SpinnerDateModel always carries Date values.
        return DateUtils.fromDate((Date) spinner.getValue());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    @Override
    public void setFont(java.awt.Font font) {
        super.setFont(font);
        // JPanel's constructor installs the look-and-feel font through setFont before spinner is
        // assigned, so spinner is still null on that first call.
        if (spinner != null) {
            spinner.setFont(font);
        }
    }
}
