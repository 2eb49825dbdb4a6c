/*
 * Declares customer lookups by id, ref, key, card, name, code, NIP and license plate, plus a save,
 * all reporting failure as ReceiptException2. The default methods build on getCustomer, findByKey
 * and findByRef. getParty and findRef rewrap a ReceiptException2 as a ProductLookupException whose
 * message names the id or key searched for. Callers that handle only that exception still learn
 * what was missing.
 */
package unnamed;

import pl.com.galnolix.pos72db.CustomerCard;

// The customers (invoice parties) the sale and delivery editors look up.
public interface ItemLine {

    // whether a customer may be chosen by a loyalty card
    boolean isCardSelectionEnabled();

    InvoiceParty getCustomer(ProductRef2 customerId) throws ReceiptException2;

    InvoiceParty findByRef(ProductRef2 ref) throws ReceiptException2;

    InvoiceParty findByKey(String key) throws ReceiptException2;

    InvoiceParty findByCard(CustomerCard card) throws ReceiptException2;

    /**
     * The searches by pattern, code, NIP and plate return arrays because several customers can
     * match.
     */
    InvoiceParty[] findByName(String pattern) throws ReceiptException2;

    InvoiceParty[] findByCode(String code) throws ReceiptException2;

    InvoiceParty[] findByNip(String nip) throws ReceiptException2;

    InvoiceParty[] findByLicensePlate(String plate) throws ReceiptException2;

    // stores the party with what was changed on it (its learned item and price names)
    void saveCustomer(InvoiceParty party) throws ReceiptException2;

    // getCustomer with a lookup failure as ProductLookupException
    default InvoiceParty getParty(ProductRef2 customerId) throws ProductLookupException {
        try {
            return getCustomer(customerId);
        } catch (ReceiptException2 e) {
            // The ReceiptException2 is kept as the cause, so its detail stays with the new
            // exception.
            throw new ProductLookupException("Nie znaleziono kontrahenta " + customerId, e);
        }
    }

    // the id of the customer with that key; null when there is none
    default ProductRef2 findRef(String key) throws ProductLookupException {
        try {
            InvoiceParty party = findByKey(key);
            // A key that findByKey does not resolve gives null rather than an exception; only a
            // failing lookup throws.
            return party == null ? null : party.getId();
        } catch (ReceiptException2 e) {
            throw new ProductLookupException("Nie znaleziono kontrahenta " + key, e);
        }
    }

    // one-line alias of findByRef for InvoiceEditorImpl
    default InvoiceParty findById(ProductRef2 id) throws ReceiptException2 {
        return findByRef(id);
    }
}
