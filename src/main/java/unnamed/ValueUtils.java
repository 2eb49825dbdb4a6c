/*
 * Static helpers only; the private constructor means no instance is ever made. Both methods treat
 * two nulls as equal, and a null against a non-null value as different.
 */
package unnamed;

/**
 * Null-safe comparisons of field values.
 */
public final class ValueUtils {

    private ValueUtils() {
    }

    /** Both null, or equal. */
    public static boolean equalsObject(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Both null, or equal in value whatever the scale (1.5 equals 1.50). */
    public static boolean equalsAmount(Amount a, Amount b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }
}
