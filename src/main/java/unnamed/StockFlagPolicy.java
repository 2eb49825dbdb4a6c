/*
 * A policy whose answers are set at construction: allowNegative and allowZero return the matching
 * constructor flags, and allowPartial is kept as a final field beside them.
 */
package unnamed;

class StockFlagPolicy extends FlagPolicy {

    final boolean allowNegative;
    final boolean allowZero;
    final boolean allowPartial;

    StockFlagPolicy(boolean allowNegative, boolean allowZero, boolean allowPartial) {
        this.allowNegative = allowNegative;
        this.allowZero = allowZero;
        this.allowPartial = allowPartial;
    }

    @Override
    public boolean allowNegative() {
        return allowNegative;
    }

    @Override
    public boolean allowZero() {
        return allowZero;
    }

}
