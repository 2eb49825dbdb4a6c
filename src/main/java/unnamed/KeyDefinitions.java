/*
 * Static factories that wrap the KeyFunction and KeyShortcut constructors, so key definitions read
 * as defineKey and keyStroke calls.
 */
package unnamed;

import pl.com.galnolix.keyboard.KeyFunction;
import pl.com.galnolix.keyboard.KeyShortcut;

/**
 * Defines the keyboard functions of the program; subclasses hold them as constants.
 */
public class KeyDefinitions {

    public static KeyFunction defineKey(String name, KeyShortcut[] shortcuts, String caption, String description) {
        return new KeyFunction(name, shortcuts, caption, description);
    }

    // keyCode is a java.awt.event.KeyEvent code
    public static KeyShortcut keyStroke(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        // The three flags choose whether Ctrl, Alt and Shift are held with the key.
        return new KeyShortcut(keyCode, ctrl, alt, shift);
    }
}
