/*
 * Contract through which a window host builds panel content into a Dialog and asks where focus
 * goes. It also asks where the window sits, how large it is and whether it is modal or closable.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

/**
 * The content of a dialog window: builds itself into the Dialog and says how the window behaves.
 */
public interface DialogPanel {

    void setActive(boolean isActive);

    void reset();

    void buildPanel(Dialog dialog);

    Component getFocusComponent();

    Point getLocation();

    boolean isModal();

    boolean isClosable();

    Dimension getSize();

    Component getFocusOwner();

    void onShow(boolean onShow);

    boolean isHidden();

    void bindActions();
}
