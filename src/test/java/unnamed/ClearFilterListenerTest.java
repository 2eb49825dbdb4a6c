/*
 * Sets a customer filter and a selected filter name on a window, fires ClearFilterListener with a
 * null event, and checks that both are cleared and the list is refreshed exactly once.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ClearFilterListenerTest {

    @Test
    void clearsFilterAndRefreshes() {
        // A one-element array, so the anonymous subclass can count its refreshList calls.
        final int[] refreshed = {0};
        ParentWindow window = new ParentWindow() {
            public void refreshList() {
                refreshed[0]++;
            }
        };
        window.filterPanel.getFilter().setRefs(new ProductRef2[] {IdentifierFactories.create().createIntIdentifier(5)}, "Klient 5", true);
        window.selectedFilter = "Stali klienci";
        new ClearFilterListener(window).actionPerformed(null);
        assertNull(window.filterPanel.getFilter().getRefs());
        assertNull(window.selectedFilter);
        assertEquals(1, refreshed[0]);
    }
}
