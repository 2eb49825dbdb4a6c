/*
 * Subclasses call loadIcon with the icon folder, file name, size and extension. It reads the file
 * through Swing's ImageIcon and scales it smoothly to a square, so a non-square image is
 * stretched.
 */
package unnamed;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

// Base of the icon sets of the program's windows (DeliveryIcons): loads an icon image from the icon folder.
public class ShiftMapper {

    // <path>/<name>.<ext> scaled to size x size; a blank icon of that size when the file is not there
    protected static IconResource loadIcon(String path, String name, int size, String ext) {
        File file = new File(path, name + "." + ext);
        // isFile is false for a directory as well as for a missing file, and both give the blank
        // icon.
        if (!file.isFile()) {
            return IconResource.blank(size);
        }
        Image image = new ImageIcon(file.getPath()).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH);
        return new IconResource(new ImageIcon(image));
    }
}
