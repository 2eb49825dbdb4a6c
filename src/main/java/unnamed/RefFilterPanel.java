/*
 * Each panel creates its own RefFilter once and always returns that same object.
 */
package unnamed;

import javax.swing.JPanel;

/**
 * The filter bar of a list window, holding the list's RefFilter.
 */
public class RefFilterPanel extends JPanel {

    private final RefFilter filter = new RefFilter();

    public RefFilter getFilter() {
        return filter;
    }
}
