/*
 * Drives DeliveryCustomerProperty with a sale document and a customer lookup built from dynamic
 * proxies over a real Customer table. The discount source's notifications are recorded in a list.
 * The test selects a customer by name and then replaces it by id. It checks the document's
 * customer, the name and tax id the property reports, the order of notifications, and that a
 * failed name search leaves the customer unchanged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeliveryCustomerPropertyTest {

    // customers of the Customer table, looked up by name pattern or id
    private static InvoiceParty[] find(DbConnection3 db, IdentifierFactory ids, String where, Object value) throws ReceiptException2 {
        // Any DbException is rethrown as ReceiptException2 with its message, the type the last
        // assertion expects.
        try {
            // The caller supplies the where fragment, which must bind its value as :v. Ordering by
            // CustomerId makes a name search return the lowest id first.
            RecordCursor c = NamedQueryParams.query(db, "SELECT CustomerId, Name, Nip FROM Customer WHERE " + where + " ORDER BY CustomerId",
                    NamedQueryParams.singleParams("v", value), (QueryOptions) null, false);
            List<InvoiceParty> out = new ArrayList<InvoiceParty>();
            while (c.next()) {
                DataRecord r = c.getRecord();
                // Each row becomes an InvoiceParty proxy that answers getId, getName and getTaxId
                // from the row and returns null for any other method.
                out.add((InvoiceParty) Proxy.newProxyInstance(InvoiceParty.class.getClassLoader(), new Class<?>[] {InvoiceParty.class},
                        (p, m, a) -> switch (m.getName()) {
                            case "getId" -> r.getRef("CustomerId");
                            case "getName" -> r.getString("Name");
                            case "getTaxId" -> r.getString("Nip");
                            default -> null;
                        }));
            }
            return out.toArray(new InvoiceParty[0]);
        } catch (DbException e) {
            throw new ReceiptException2(e.getMessage(), e);
        }
    }

    @Test
    void choosesAndReplacesTheCustomerOfADelivery() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:deliveryCustomer", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // Three customers inserted in order, so they get ids 1, 2 and 3; the text Alfa matches the
        // first two.
        con.createStatement().executeUpdate("INSERT INTO Customer (Name, Nip) VALUES ('Hurtownia Alfa', '111'), ('Alfa Sklep', '222'), ('Beta', '333')");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "deliveryCustomer", 30, ids).openSession();
        ItemLine customers = (ItemLine) Proxy.newProxyInstance(ItemLine.class.getClassLoader(), new Class<?>[] {ItemLine.class},
                (p, m, a) -> switch (m.getName()) {
                    // findByName wraps the text in % for a contains match. getCustomer looks up by
                    // int id and takes element [0], so it expects the id to exist.
                    case "findByName" -> find(db, ids, "Name LIKE :v", "%" + a[0] + "%");
                    case "getCustomer" -> find(db, ids, "CustomerId = :v", ids.getIntValue((ProductRef2) a[0]))[0];
                    default -> null;
                });
        List<String> told = new ArrayList<String>();
        // Records each call as its method name plus first argument, e.g. onCustomerChanged 1.
        DiscountSource discounts = (DiscountSource) Proxy.newProxyInstance(DiscountSource.class.getClassLoader(), new Class<?>[] {DiscountSource.class},
                (p, m, a) -> told.add(m.getName() + " " + a[0]));

        SaleDocument document = new SaleDocument();
        DeliveryCustomerProperty property = new DeliveryCustomerProperty(document, null, customers, null, AppContext2.getLogger(), discounts);
        // With no customer chosen yet, the document counts as missing.
        assertTrue(property.isDocumentMissing());

        // Two customers match; the lowest id comes first, so the customer with tax id 111 is
        // chosen and the discount source hears id 1.
        property.selectByName("Alfa", null, false);
        assertFalse(property.isDocumentMissing());
        assertEquals("Hurtownia Alfa", document.getCustomer().getName());
        assertEquals("111", property.getTaxId());

        // Replacing by id 3 loads that customer through getCustomer and notifies again, now with
        // 3.
        property.replaceCustomer(ids.createIntIdentifier(3), null, false);
        assertEquals("Beta", property.getCustomerName());
        assertEquals(List.of("onCustomerChanged 1", "onCustomerChanged 3"), told);

        // A name that matches no customer is reported as a ReceiptException2 and keeps the customer.
        assertThrows(ReceiptException2.class, () -> property.selectByName("Gamma", null, false));
        // The customer chosen before the failed search is still in place.
        assertEquals("Beta", property.getCustomerName());
    }
}
