/*
 * areEqual: two nulls count as equal, otherwise the equals of a decides.
 */
package unnamed;

/** Null-safe object helpers. */
class ObjectUtils {

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
