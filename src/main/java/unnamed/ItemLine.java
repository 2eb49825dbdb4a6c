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

    InvoiceParty[] findByName(String pattern) throws ReceiptException2;

    InvoiceParty[] findByCode(String code) throws ReceiptException2;

    InvoiceParty[] findByNip(String nip) throws ReceiptException2;

    InvoiceParty[] findByLicensePlate(String plate) throws ReceiptException2;
}
