/*
 * Categories that LoyaltyException.getKind assigns to a failure.
 */
package unnamed;

public enum LoyaltyErrorKind {
    Native,
    Socket,
    XML,
    Unknown,
}
