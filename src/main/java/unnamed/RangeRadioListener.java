/*
 * On any action, first disables every input of the panel and then enables the begin and end date
 * fields again, so those two always end up enabled.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choice of a period kind in PeriodFilterPanel: only the inputs that kind uses stay enabled.
 */
class RangeRadioListener implements ActionListener {

    final PeriodFilterPanel panel;

    RangeRadioListener(PeriodFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.disableInputs();
        panel.beginDateField.setEnabled(true);
        panel.endDateField.setEnabled(true);
    }
}
