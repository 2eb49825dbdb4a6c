/*
 * Static helpers for a sale's customer objects; each one delegates to another factory or a
 * constructor.
 */
package unnamed;

import pl.com.galnolix.pos72db.CustomerCard;

/** Creates the customer-side objects of a sale: the customer list editor, a card and its header. */
final class CustomerFactory {

    private CustomerFactory() {
    }

    static CustomerListEditor createEditor(ItemLine itemLine, ItemContext itemContext, SaleSettings settings)
            throws CustomerListException {
        // CustomerListEditors.create throws CustomerListException when itemLine is null.
        return CustomerListEditors.create(itemLine, itemContext, settings);
    }

    /** A card of the number, to look its customer up. */
    static CustomerCard createCard(String cardNumber, SaleSettings settings, ItemLine itemLine) {
        CustomerCard card = new CustomerCard();
        // Only the card code is set; other card fields keep their defaults.
        card.setCardCode(cardNumber);
        return card;
    }

    /** The header of a card: its number and expiry date (null when it does not expire). */
    static Header createHeader(final String cardNumber, SaleSettings settings, ItemLine itemLine, final DatePeriod expiry,
            Object owner, Object note) {
        // The second argument to Headers.create is always null; the expiry becomes a Date or stays
        // null.
        return Headers.create(cardNumber, null, expiry == null ? null : expiry.toDate());
    }
}
