/*
 * Wraps a non-null BigDecimal and offers arithmetic, sign tests and text forms on it, each result
 * a new Amount around the computed BigDecimal. Equality and ordering compare numeric value and
 * ignore scale, and hashCode strips trailing zeros to match. Division always takes an explicit
 * scale. The other operations keep BigDecimal's exact scale arithmetic.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Immutable decimal value (money, quantity, rate). Every operation returns a new Amount; rounding
 * is half-up. Instances come from AmountFactory.
 */
public final class Amount implements Comparable<Amount> {

    private final BigDecimal value;

    /**
     * Package-private, so code in other packages goes through AmountFactory. Null is rejected here
     * so every method can use value without checks.
     */
    Amount(BigDecimal value) {
        if (value == null) {
            throw new NullPointerException("Amount value is null");
        }
        this.value = value;
    }

    /**
     * add, subtract and multiply are exact: add and subtract use the larger scale, and multiply
     * adds the scales, e.g. 1.5 times 2.25 gives 3.375.
     */
    public Amount add(Amount other) {
        return new Amount(value.add(other.value));
    }

    public Amount subtract(Amount other) {
        return new Amount(value.subtract(other.value));
    }

    public Amount multiply(Amount other) {
        return new Amount(value.multiply(other.value));
    }

    // Quotient rounded half-up to scale decimal places; dividing by zero throws ArithmeticException.
    public Amount divide(Amount divisor, int scale) {
        return new Amount(value.divide(divisor.value, scale, RoundingMode.HALF_UP));
    }

    // Quotient rounded to scale decimal places as rounding says.
    public Amount divide(Amount divisor, int scale, Rounding rounding) {
        return new Amount(value.divide(divisor.value, scale, rounding.mode));
    }

    // Integer quotient and remainder, e.g. 230.00 and 50.00 give 4 and 30.00.
    public Amount[] divideAndRemainder(Amount divisor) {
        BigDecimal[] r = value.divideAndRemainder(divisor.value);
        return new Amount[] { new Amount(r[0]), new Amount(r[1]) };
    }

    public Amount negate() {
        return new Amount(value.negate());
    }

    // The value less rate percent, e.g. 200 with rate 15 gives 170.
    public Amount applyRate(Amount rate) {
        BigDecimal hundred = BigDecimal.valueOf(100);
        // Division without a scale throws when the exact result has no finite decimal form.
        // Dividing by 100 always has one, so this step never throws; e.g. 200 times 85 is 17000,
        // divided by 100 gives 170.
        return new Amount(value.multiply(hundred.subtract(rate.value)).divide(hundred));
    }

    // Moves the decimal point n places right (left when n is negative): 23 with -2 gives 0.23.
    public Amount movePoint(int n) {
        return new Amount(value.movePointRight(n));
    }

    // Rounded half-up to scale decimal places; a negative scale rounds to tens, hundreds ...
    public Amount setScale(int scale) {
        return new Amount(value.setScale(scale, RoundingMode.HALF_UP));
    }

    @Override
    public int compareTo(Amount other) {
        // Ignores scale, so 2.0 and 2.00 compare as 0, consistent with equals.
        return value.compareTo(other.value);
    }

    public BigDecimal toBigDecimal() {
        // Returns the held BigDecimal itself; BigDecimal is immutable, so callers cannot change
        // this Amount through it.
        return value;
    }

    // alias of toBigDecimal kept for its many callers
    public BigDecimal toValue() {
        return toBigDecimal();
    }

    // Integer part; the fraction is cut off.
    public int intValue() {
        return value.intValue();
    }

    public Integer toInteger() {
        // Cuts the fraction like intValue, e.g. 7.9 gives 7 and -7.9 gives -7.
        return Integer.valueOf(value.intValue());
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public int signum() {
        return value.signum();
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public boolean isNonZero() {
        return value.signum() != 0;
    }

    public boolean isPositive() {
        return value.signum() > 0;
    }

    public boolean isNegative() {
        return value.signum() < 0;
    }

    // True when the value has no fractional part, e.g. 3.000.
    public boolean isInteger() {
        // Worked cases: 3.000 strips to 3 with scale 0, and 300 strips to 3E+2 with scale -2, both
        // integral; 3.10 strips to 3.1 with scale 1, which is not.
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    // Text by a java.text.DecimalFormat pattern with '.' as decimal point, e.g. "0.00" gives "12.50".
    public String format(String pattern) {
        // Locale.US symbols keep '.' whatever the default locale. HALF_UP replaces DecimalFormat's
        // default HALF_EVEN, so 0.125 with "0.00" gives "0.13".
        DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f.format(value);
    }

    // Plain text with exactly scale decimal places, e.g. 12.5 with 2 gives "12.50".
    public String format(int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public Amount copy() {
        // Wraps the same BigDecimal; the copy is equal but a distinct object.
        return new Amount(value);
    }

    // Equal when numerically equal, whatever the scale: 1.0 equals 1.00.
    @Override
    public boolean equals(Object o) {
        return o instanceof Amount && value.compareTo(((Amount) o).value) == 0;
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros makes 1.0 and 1.00 hash alike, as equals requires.
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        // toPlainString avoids exponent form, e.g. a value of 1E+3 prints as 1000.
        return value.toPlainString();
    }
}
