/*
 * Checks that CodeLookup turns a scanned code into either a customer found through a card format
 * or a product. Weighted barcodes are included, and failures become null or LookupException.
 * PosSession, the product source, the card format and the view model are dynamic proxies that
 * dispatch on method name. Product records are read for real from one Product row in an in-memory
 * H2 database.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.CardFormat;
import unnamed.CustomerQuery;
import unnamed.CustomerResult;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.InvoiceParty;
import unnamed.ItemResult;
import unnamed.LookupException;
import unnamed.NotFoundException;
import unnamed.PosSession;
import unnamed.ProductRef2;
import unnamed.ProductSource;
import unnamed.ProductViewModel;
import unnamed.ReceiptException2;
import unnamed.SchemaLoader;
import unnamed.WeightedCodeException;

// A scanned code resolved to a customer card or a product (Product row on H2), weighted barcodes included.
class CodeLookupTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler body) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, body);
    }

    @Test
    void resolvesCustomerCardsAndProducts() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:codeLookup", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // Product 4, priced 3.5 in Price1, is the only row, and the product source reads it by id.
        con.createStatement().executeUpdate("INSERT INTO Product (ProductId, Name, Price1) VALUES (4, 'Ser', 3.5)");
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        ProductRef2 cheese = IdentifierFactories.create().createIntIdentifier(4);
        int[] refreshed = new int[1];
        // Every call on the view model is counted; building CodeLookup must make exactly one.
        ProductViewModel view = proxy(ProductViewModel.class, (p, m, a) -> refreshed[0]++);
        ProductSource products = proxy(ProductSource.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getViewModel":
                    return view;
                case "getProductsByCode":
                    // Only code 12345 maps to a product (4); any other code gives an empty array.
                    return a[0].equals("12345") ? new ProductRef2[] { cheese } : new ProductRef2[0];
                default: // getProductRecord
                    // The default branch receives a product identifier and queries by its string
                    // form parsed as an integer.
                    return DbConnectionFactory.querySingle(s, "SELECT * FROM Product WHERE ProductId = ?",
                            java.util.List.of(DbConnectionFactory.param(1, Integer.valueOf(a[0].toString()))),
                            DbConnectionFactory.defaultMapper(), false);
            }
        });
        // Claims to convert every code and drops the first two characters, so 99123 becomes 123.
        CardFormat prefix99 = proxy(CardFormat.class, (p, m, a) -> m.getName().equals("convertsCode") ? true : ((String) a[0]).substring(2));
        InvoiceParty customer = proxy(InvoiceParty.class, (p, m, a) -> "C1");
        PosSession session = proxy(PosSession.class, (p, m, a) -> {
            // Calls without arguments have a null a; a CustomerQuery is reduced to its code so
            // that every branch works on a string.
            String code = a == null ? null : a[0] instanceof CustomerQuery ? ((CustomerQuery) a[0]).getCode() : (String) a[0];
            switch (m.getName()) {
                case "getProducts":
                    return products;
                case "findCardFormat":
                    // Only codes starting with 99 have a card format; any other code throws
                    // NotFoundException.
                    if (code.startsWith("99")) {
                        return prefix99;
                    }
                    throw new NotFoundException(code);
                case "findCustomer":
                    if (code.equals("99123")) {
                        return customer;
                    }
                    throw new ReceiptException2("no customer " + code);
                case "getCardValue":
                    return AmountFactory.parse(code);
                default: // decodeWeightedCode
                    // A code starting with 22 fails as a weighted code, one starting with 21
                    // yields the five characters after the prefix, and any other code is not
                    // weighted.
                    if (code.startsWith("22")) {
                        throw new WeightedCodeException(code);
                    }
                    if (code.startsWith("21")) {
                        return code.substring(2, 7);
                    }
                    throw new NotFoundException(code);
            }
        });
        CodeLookup lookup = new CodeLookup(session, null);
        assertEquals(1, refreshed[0]);

        // the customer is searched by the raw code, the card value by the converted card code
        CustomerResult found = lookup.findCustomer("99123");
        assertEquals("C1", found.getCustomerId());
        assertEquals("123", found.getCardValue().toString());
        // "55" has no card format, and the lookup answers null instead of throwing.
        assertNull(lookup.findCustomer("55"));

        // 2112345001502 starts with 21, so it decodes to 12345, which maps to product 4; the price
        // is its Price1 of 3.5.
        ItemResult item = lookup.findItem("2112345001502");
        assertEquals("12345", item.getCode());
        assertEquals(0, AmountFactory.parse("3.5").compareTo(item.getPrice()));
        // "590" is neither weighted nor a known code, so the result is null.
        assertNull(lookup.findItem("590"));
        // A failed weighted decode surfaces as LookupException, not as null.
        assertThrows(LookupException.class, () -> lookup.findItem("2200000000000"));
    }
}
