/*
 * One process-wide name set shared by every caller; both methods lock on the class, so threads may
 * use it at the same time.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

// The window-mode keys known to the program.
public class FieldRegistry {

    /**
     * Adding a name twice has no effect.
     */
    private static final Set<String> keys = new LinkedHashSet<String>();

    public static synchronized void register(String... names) {
        for (String name : names) {
            keys.add(name);
        }
    }

    public static synchronized boolean isRegistered(String name) {
        return keys.contains(name);
    }
}
