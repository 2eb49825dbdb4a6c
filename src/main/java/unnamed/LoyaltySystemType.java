/*
 * Declares one constant only, so values() has length one.
 */
package unnamed;

// The loyalty system behind a transaction.
public enum LoyaltySystemType {
    Comarch
}
