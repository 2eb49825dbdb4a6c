/*
 * Action listener that, on every action event, only calls closeWindow on the panel given at
 * construction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel of PeriodFilterPanel: closes the dialog, storing nothing.
 */
class CancelListener implements ActionListener {

    final PeriodFilterPanel panel;

    CancelListener(PeriodFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.closeWindow();
    }
}
