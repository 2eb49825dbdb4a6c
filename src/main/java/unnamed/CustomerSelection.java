/*
 * Carries the picked party and card as identifiers, not as loaded records.
 */
package unnamed;

/** The cashier's choice among several customers: the party and, if one was picked, its card. */
public interface CustomerSelection {

    ProductRef2 getPartyId();

    ProductRef2 getCardRef();
}
