/*
 * A fixed policy that always allows negatives and never allows zero, whatever flag it is built
 * with.
 */
package unnamed;

class SingleFlagPolicy extends FlagPolicy {

    final boolean enabled;

    SingleFlagPolicy(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean allowNegative() {
        return true;
    }

    @Override
    public boolean allowZero() {
        return false;
    }

}
