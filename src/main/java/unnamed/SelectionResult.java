/*
 * One-method contract that returns the id of the picked party.
 */
package unnamed;

// The party the user picked from several matches.
public interface SelectionResult {

    ProductRef2 getPartyId();
}
