/*
 * Delegates each click straight to the panel's saveSettings, ignoring the event itself.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK of PeriodFilterPanel: stores the choice and closes the dialog.
 */
class OkListener implements ActionListener {

    /**
     * Set once at construction; the listener keeps no other state.
     */
    final PeriodFilterPanel panel;

    OkListener(PeriodFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.saveSettings();
    }
}
