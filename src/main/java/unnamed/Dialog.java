/*
 * Window operations a panel needs: its content pane, its title and closing.
 */
package unnamed;

import java.awt.Container;

/**
 * The window a DialogPanel is built into.
 */
public interface Dialog {

    Container getContentPane();

    void setTitle(String title);

    void close();
}
