/*
 * A key code with three modifier flags, turned on request into the InputEvent mask form that
 * KeyBinding and KeyboardListener use.
 */
package pl.com.galnolix.keyboard;

import java.awt.event.InputEvent;

/**
 * A key with its modifier keys.
 */
public class KeyShortcut {

    private final int keyCode;
    private final boolean ctrl;
    private final boolean alt;
    private final boolean shift;

    public KeyShortcut(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        this.keyCode = keyCode;
        this.ctrl = ctrl;
        this.alt = alt;
        this.shift = shift;
    }

    public int getKeyCode() {
        return keyCode;
    }

    // the modifiers as java.awt.event.InputEvent masks
    public int getModifiers() {
        // Each set flag adds its mask: ctrl and shift give CTRL_DOWN_MASK | SHIFT_DOWN_MASK, and
        // no flags give 0.
        return (ctrl ? InputEvent.CTRL_DOWN_MASK : 0) | (alt ? InputEvent.ALT_DOWN_MASK : 0) | (shift ? InputEvent.SHIFT_DOWN_MASK : 0);
    }
}
