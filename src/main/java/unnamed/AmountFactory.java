/*
 * Builds Amounts from longs, doubles, text or any supported object, and holds constants that alias
 * ZERO, ONE and HUNDRED under names for their uses. Since the Amount constructor is
 * package-private, code elsewhere gets its values here. of(Object) routes each input type to the
 * matching constructor or to parse. Aliases share one instance, so e.g. SCALE == HUNDRED.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Creates Amount values and holds the shared constants. */
public final class AmountFactory {

    public static final Amount ZERO = new Amount(BigDecimal.ZERO);
    public static final Amount ONE = new Amount(BigDecimal.ONE);
    public static final Amount HUNDRED = new Amount(BigDecimal.valueOf(100));
    // The neutral starting value: a barcode's multiplier, a page's scale, the stock that a POS without
    // stock changes answers.
    public static final Amount DEFAULT = ONE;
    public static final Amount DEFAULT_VALUE = ZERO;
    // Minor units per currency unit (cents in a zloty).
    public static final Amount SCALE = HUNDRED;
    // Turns a VAT rate percent into the integer form in hundredths, e.g. 23 into 2300.
    public static final Amount VAT_SCALE = HUNDRED;
    // Highest percent discount rate.
    public static final Amount MAX_RATE = HUNDRED;
    public static final Amount PERCENT_MULTIPLIER = HUNDRED;
    // the divisor of the stored negative VAT rate values (fiscal report)
    public static final Amount FACTOR = HUNDRED;

    private AmountFactory() {
    }

    public static Amount of(long value) {
        return new Amount(BigDecimal.valueOf(value));
    }

    public static Amount of(double value) {
        // BigDecimal.valueOf(double) goes through the double's shortest text, so 0.1 gives exactly
        // 0.1, not its long binary expansion.
        return new Amount(BigDecimal.valueOf(value));
    }

    // Accepts an Amount, BigDecimal, other Number or numeric text; null throws NullPointerException.
    public static Amount of(Object value) {
        if (value == null) {
            throw new NullPointerException("Amount value is null");
        } else if (value instanceof Amount) {
            // An Amount is returned as it is, not copied.
            return (Amount) value;
        } else if (value instanceof BigDecimal) {
            return new Amount((BigDecimal) value);
        } else if (value instanceof BigInteger) {
            return new Amount(new BigDecimal((BigInteger) value));
        } else if (value instanceof Double || value instanceof Float) {
            return of(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            // Any other Number type goes through longValue, which cuts off any fraction.
            return of(((Number) value).longValue());
        } else if (value instanceof String) {
            return parse((String) value);
        }
        throw new IllegalArgumentException("Nieprawid\u0142owa warto\u015b\u0107 liczbowa: " + value.getClass());
    }

    // Plain decimal text with '.' as decimal point, e.g. "12.5"; anything else throws
    // NumberFormatException, null throws NullPointerException.
    public static Amount parse(String text) {
        // BigDecimal text also accepts exponent form such as 1E3; a comma as decimal separator
        // throws.
        return new Amount(new BigDecimal(text.trim()));
    }

    public static Amount copyOf(Amount amount) {
        // Null passes through as null, unlike of, which throws.
        return amount == null ? null : amount.copy();
    }
}
