/*
 * A key code paired with an InputEvent mask, both fixed at construction; KeyShortcut.getModifiers
 * produces masks in the same form.
 */
package pl.com.galnolix.keyboard;

/**
 * A key with its modifiers (java.awt.event.InputEvent masks) bound to a dialog action.
 */
public class KeyBinding {

    private final int keyCode;
    private final int modifiers;

    public KeyBinding(int keyCode, int modifiers) {
        this.keyCode = keyCode;
        this.modifiers = modifiers;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getModifiers() {
        return modifiers;
    }
}
