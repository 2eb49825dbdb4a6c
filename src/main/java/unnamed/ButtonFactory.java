/*
 * Creates KeyButtons that share one font. There is an OK or cancel button with a fixed caption, a
 * button named after its icon string, and an action button built on the latter. showError joins a
 * cause's message to the text before passing it to AppSettings.
 */
package unnamed;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * Makes the buttons of the back-office windows and dialogs, all in one font.
 */
public class ButtonFactory {

    private final Font font;

    public ButtonFactory(Font font) {
        this.font = font;
    }

    public KeyButton createButton(ButtonKind kind, IconPosition position) {
        // Any kind other than OK, CANCEL included, gets the cancel caption.
        KeyButton button = new KeyButton(kind == ButtonKind.OK ? "Ok" : "Anuluj");
        // A null font leaves the button's default font in place.
        if (font != null) {
            button.setFont(font);
        }
        // Puts the text below the icon, centred; other positions keep KeyButton's default
        // placement.
        if (position == IconPosition.ICON_ON_TOP) {
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        return button;
    }

    public Font getFont() {
        return font;
    }

    // a button named by its icon
    public KeyButton createButton(String icon, IconPosition position) {
        KeyButton button = new KeyButton(icon);
        button.setName(icon);
        if (font != null) {
            button.setFont(font);
        }
        if (position == IconPosition.ICON_ON_TOP) {
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        return button;
    }

    // a button for the key that runs the action; printerMode is kept as its client property
    public KeyButton createButton(String key, String icon, boolean enabled, int printerMode, IconPosition position, ActionListener action) {
        KeyButton button = createButton(icon, position);
        // The key becomes the action command, so one listener can tell buttons apart. printerMode
        // is stored boxed as an Integer under "printerMode".
        button.setActionCommand(key);
        button.setEnabled(enabled);
        button.putClientProperty("printerMode", printerMode);
        button.addActionListener(action);
        return button;
    }

    public void showError(String title, String message, Exception cause) {
        // With a cause, its message is appended: "Save failed" with cause "timeout" shows "Save
        // failed: timeout".
        AppSettings.showError(title, cause == null ? message : message + ": " + cause.getMessage());
    }
}
