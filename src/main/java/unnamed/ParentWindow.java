/*
 * Base panel that places a shared filter panel at the top of a border layout and leaves the list,
 * its refresh and the rest of the area to subclasses.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A list window with a filter bar; subclasses reload their list in refreshList.
 */
public abstract class ParentWindow extends JPanel {

    final RefFilterPanel filterPanel = new RefFilterPanel();
    // name of the saved filter chosen by the user, null when none
    String selectedFilter;

    protected ParentWindow() {
        super(new BorderLayout());
        add(filterPanel, BorderLayout.NORTH);
    }

    public abstract void refreshList();

    // an inactive window takes no input (e.g. while a list opened from it is shown)
    public void setActive(boolean active) {
        // Only the panel itself is disabled here; its child components keep their own enabled
        // state.
        setEnabled(active);
    }
}
