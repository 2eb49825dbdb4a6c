/*
 * Single-method callback that Keyboard.press calls with the key code and the modifier mask.
 */
package pl.com.galnolix.keyboard;

/**
 * Receives the keys pressed on a keyboard (computer or POS panel).
 */
public interface KeyboardListener {

    void keyPressed(int keyCode, int modifiers);
}
