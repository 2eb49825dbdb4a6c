package unnamed;

import java.awt.Font;

import javax.swing.SwingConstants;

/**
 * Makes the buttons of the back-office windows and dialogs, all in one font.
 */
public class ButtonFactory {

    private final Font font;

    public ButtonFactory(Font font) {
        this.font = font;
    }

    public KeyButton createButton(ButtonKind kind, IconPosition position) {
        KeyButton button = new KeyButton(kind == ButtonKind.OK ? "Ok" : "Anuluj");
        if (font != null) {
            button.setFont(font);
        }
        if (position == IconPosition.ICON_ON_TOP) {
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        return button;
    }

    public Font getFont() {
        return font;
    }
}
