/*
 * Builds the period filter panel on a throw-away preferences node and a stub dialog, steps the
 * period choice with the keyboard, and checks that saving closes the dialog and stores both the
 * chosen kind and its day count under the filter's name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.keyboard.KeyBinding;
import pl.com.galnolix.keyboard.Keyboard;

class PeriodFilterPanelTest {

    @Test
    void choosesAndStoresPeriod() throws Exception {
        // Cleared first so earlier runs leave nothing behind, and removed at the end.
        Preferences node = Preferences.userRoot().node("pcpos7-test/period");
        node.clear();
        SettingsStore store = new SettingsStore(new Settings(node));
        PeriodFilter filter = new PeriodFilter("receipts", DateUtils.createPeriod(0, PeriodKind.ALL));
        Keyboard keyboard = new Keyboard();
        PeriodFilterPanel panel = new PeriodFilterPanel("Okres", null, new KeyBinding(KeyEvent.VK_ESCAPE, 0),
                new KeyBinding(KeyEvent.VK_ENTER, 0), new ButtonFactory(null), keyboard, filter, store);
        final JPanel content = new JPanel();
        final boolean[] closed = {false};
        // The stub dialog only supplies a content pane and records the close.
        panel.buildPanel(new Dialog() {
            public Container getContentPane() { return content; }
            public void setTitle(String title) { }
            public void close() { closed[0] = true; }
        });
        // The days spinner is enabled only for DAYS_BACK, so with ALL it starts disabled.
        assertFalse(panel.daysSpinner.isEnabled());
        panel.bindActions();
        // ALL -> TODAY -> DAYS_BACK with the arrow key
        keyboard.press(KeyEvent.VK_DOWN, 0);
        keyboard.press(KeyEvent.VK_DOWN, 0);
        assertTrue(panel.daysSpinner.isEnabled());
        panel.daysSpinner.setValue(7);
        // Saving closes the dialog and stores the period: the kind under receipts.current and the
        // day count in the DAYS_BACK parameters.
        panel.saveSettings();
        assertTrue(closed[0]);
        assertEquals(PeriodKind.DAYS_BACK, filter.getCurrentPeriod().getKind());
        assertEquals(7, store.loadParams(filter).get(PeriodKind.DAYS_BACK).getDays());
        assertEquals("DAYS_BACK", node.get("receipts.current", null));
        node.removeNode();
    }
}
