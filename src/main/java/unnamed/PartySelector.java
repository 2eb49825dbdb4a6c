/*
 * The caller also passes the typed text and whether creating a new party is allowed.
 */
package unnamed;

// Lets the user pick one of several parties found by a search; null when nothing is picked.
public interface PartySelector {

    SelectionResult selectParty(SearchField field, InvoiceParty[] parties, String text, boolean allowNew);
}
