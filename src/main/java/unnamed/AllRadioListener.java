/*
 * Any action from a period-kind radio button calls the panel's disableInputs, which decides what
 * stays enabled; the event itself is not used.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choice of a period kind in PeriodFilterPanel: only the inputs that kind uses stay enabled.
 */
class AllRadioListener implements ActionListener {

    final PeriodFilterPanel panel;

    AllRadioListener(PeriodFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.disableInputs();
    }
}
