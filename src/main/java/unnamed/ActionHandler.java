/*
 * Serves PeriodFilterPanel as both a Swing action listener and a keyboard listener. An action
 * whose source is a button presses that button through doClick. The down and up keys call the
 * panel's selectNext and selectPrevious; other keys and modifiers are ignored. The panel does the
 * actual moving.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

import pl.com.galnolix.keyboard.KeyboardListener;

/**
 * Keys of PeriodFilterPanel: a bound key presses its button; on the keyboard, up and down move
 * through the period kinds.
 */
class ActionHandler implements ActionListener, KeyboardListener {

    final PeriodFilterPanel panel;

    ActionHandler(PeriodFilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from sources that are not buttons are ignored.
        if (e.getSource() instanceof AbstractButton) {
            ((AbstractButton) e.getSource()).doClick();
        }
    }

    @Override
    public void keyPressed(int keyCode, int modifiers) {
        if (keyCode == KeyEvent.VK_DOWN) {
            panel.selectNext();
        } else if (keyCode == KeyEvent.VK_UP) {
            panel.selectPrevious();
        }
    }
}
