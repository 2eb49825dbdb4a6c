/*
 * Tells which of two criteria produced a choice among several customers.
 */
package unnamed;

/** What a customer was searched by when the cashier must choose among several. */
public enum CustomerSearchType {
    NIP, LICENSE_PLATE
}
