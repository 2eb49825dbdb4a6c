/*
 * Exposes the Swing component to display and the title for its window.
 */
package unnamed;

import java.awt.Component;

/**
 * A document view (editor or preview) shown in a list window.
 */
public interface View {

    Component getComponent();

    String getTitle();
}
