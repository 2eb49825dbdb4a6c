/*
 * Read-only view of a code array and three boolean flags, with no setters.
 */
package unnamed;

/** A discount granted by a loyalty card: its codes and three flags of the card service. */
public interface LoyaltyDiscount {

    String[] getCodes();

    boolean isFlagC();

    boolean isFlagD();

    boolean isFlagE();
}
