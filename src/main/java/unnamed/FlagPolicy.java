/*
 * Subclasses answer both questions; the base holds no state.
 */
package unnamed;

// Whether a quantity may go negative or be zero.
public abstract class FlagPolicy {

    public abstract boolean allowNegative();

    public abstract boolean allowZero();
}
