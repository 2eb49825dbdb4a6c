/*
 * A JButton whose bindKey registers a keystroke in the WHEN_IN_FOCUSED_WINDOW input map, so the
 * key works while anything in its window has focus.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A button that can also be pressed with a key anywhere in its window.
 */
public class KeyButton extends JButton {

    public KeyButton(String text) {
        super(text);
    }

    // the key (with InputEvent modifier masks) sends an event from this button to the handler
    public void bindKey(int keyCode, final ActionListener handler, int modifiers) {
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        // The action name comes from key and modifiers, so binding the same pair again replaces
        // the earlier handler. For example, keyCode 112 with no modifiers gives "key112_0".
        String name = "key" + keyCode + "_" + modifiers;
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
        getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The handler gets a new event whose source is this button and whose command is
                // the button's action command, not the key event.
                handler.actionPerformed(new ActionEvent(KeyButton.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
            }
        });
    }
}
