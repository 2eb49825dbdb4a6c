/*
 * Splits both names on underscores and compares them part by part, stopping at the first
 * difference.
 */
package unnamed;

import java.util.Comparator;

import pl.com.galnolix.pos72db.ParameterDao;

/**
 * Orders configuration entries by name, numbers inside the name by value, so Rule_2_0 comes
 * before Rule_10_0 and Rule_1_2 before Rule_1_10.
 */
class EntryComparator implements Comparator<Object> {

    public int compare(Object a, Object b) {
        // Both arguments must be ParameterDao, or the cast throws ClassCastException.
        String[] x = ((ParameterDao) a).getName().split("_");
        String[] y = ((ParameterDao) b).getName().split("_");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c;
            // Only when both parts are all digits are they compared as numbers; a mix such as "2"
            // against "a" falls back to text order.
            if (x[i].matches("\\d+") && y[i].matches("\\d+")) {
                // A run of more than 19 digits makes parseLong throw NumberFormatException.
                c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            } else {
                c = x[i].compareTo(y[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // With all shared parts equal, the name with fewer parts comes first, so Rule_1 precedes
        // Rule_1_0.
        return Integer.compare(x.length, y.length);
    }
}
