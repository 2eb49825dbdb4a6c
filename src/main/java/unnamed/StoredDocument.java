/*
 * Read-only view of a stored sale document: its id, attributes by numeric code, party and customer
 * details, sale date, payer and lines.
 */
package unnamed;

import java.util.List;

// A stored sale document an invoice is taken over from (the host application's document model).
public interface StoredDocument {

    ProductRef2 getId();

    Object getAttribute(int code);

    InvoiceParty getInvoiceParty();

    CustomerDetails getCustomerDetails();

    String getSaleDate();

    String getPayer();

    List<SaleLine> getLines();
}
