/*
 * Compares column values so that numbers of different types or scales are equal when they hold the
 * same value, e.g. Integer 5 and BigDecimal 5.00.
 */
package pl.com.galnolix.pos72db;

/** Null-safe equality of column values (numbers by value). */
final class ValueEq {

    private ValueEq() {
    }

    static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Going through toString lets 5, 5L and 5.00 compare equal; a Double NaN or Infinity
            // throws NumberFormatException here.
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }
}
