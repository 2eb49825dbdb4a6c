/*
 * Wraps a Swing Icon and hands it back unchanged, with a factory for an empty placeholder of a
 * given square size.
 */
package unnamed;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

// An icon of the program's windows and buttons.
public class IconResource {

    private final Icon icon;

    public IconResource(Icon icon) {
        this.icon = icon;
    }

    // a transparent square of the size, for an icon that is not there
    public static IconResource blank(int size) {
        // Pixels of a new TYPE_INT_ARGB image start at zero alpha; size must be positive, or
        // BufferedImage throws IllegalArgumentException.
        return new IconResource(new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)));
    }

    public Icon getIcon() {
        return icon;
    }
}
