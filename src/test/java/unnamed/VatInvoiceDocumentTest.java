/*
 * Builds a VatInvoiceDocument through DeliveryDocumentFactory in three ways. createDeliveryEditor
 * is called once with a numbering source and once with an order, and openDeliveryEditor is called
 * with a stored record. Collaborators are interfaces answered by the name-keyed proxy from stub.
 * The first test's numbering runs on a pcm72 schema in an in-memory database. Of the long factory
 * argument lists, only the numbering port, product source, company record and order are given,
 * through create and company; the rest are null or false.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Creating, loading from an order and opening a stored VAT invoice through DeliveryDocumentFactory.
class VatInvoiceDocumentTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    // the VAT invoice number: the pcm72 format of INVOICE_VAT with the day's next counter (after 4 comes 5)
    @Test
    void newInvoiceTakesTheNextNumberOfTheDay() throws Exception {
        // Registers the bridge driver; the name vidNumber keeps this database apart from the other
        // tests' databases.
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:vidNumber", "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            con.createStatement().executeUpdate(
                    "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES ('PosNumeracja', 'INVOICE_VAT_Format', 'FV \\N/\\R')");
            // A TypDok 31 row dated now with counter 4 is the day's last invoice, so the next one
            // takes 5.
            PreparedStatement ps = con.prepareStatement("INSERT INTO Dok (TypDok, NrDok, Data, KolejnyWDniu) VALUES (31, 'FV 4', ?, 4)");
            ps.setTimestamp(1, DateUtils.now().toTimestamp());
            ps.executeUpdate();
            // DocumentNumbers over a session on this same connection is the numbering port, so it
            // sees the Konfig and Dok rows just inserted.
            DataAccess numbers = new DocumentNumbers(DbConnectionFactory.create(con, 10, "test", 1, null).openSession());

            VatInvoiceDocument invoice = create(numbers, null, null);

            // The format FV \N/\R fills \N with 5 and \R with the current year, so the expected
            // text is built from DateUtils.now instead of a fixed year.
            assertEquals("FV 5/" + DateUtils.now().getYear(), invoice.getDocument().getDocNumber());
        }
    }

    // an invoice from an order: the order's receipt gives the id, its customer the recipient and buyer, its lines the rows
    @Test
    void newInvoiceLoadsTheOrder() throws Exception {
        // The default POS id 2 becomes the first part of the invoice id checked below. It stays
        // set in AppSettings after this test.
        AppSettings.getInstance().setDefaultPos(ids.createIntIdentifier(2));
        InvoiceParty customer = stub(InvoiceParty.class, Map.of("isTaxPayer", true, "getName", "Firma",
                "getVatPayerStatus", VatPayerStatus.ZarejestrowanyJakoCzynny));
        OrderItem item = stub(OrderItem.class, Map.of("getProductId", ids.createIntIdentifier(7),
                "getDiscounts", Collections.emptyList()));
        // The OrderItems proxy answers size 1 and returns the item from get. It gives each line
        // value (code, quantities, prices, discount) by method name, whatever index is asked.
        Map<String, Object> lines = new HashMap<>();
        lines.put("size", 1);
        lines.put("get", item);
        lines.put("getCode", "5901234");
        lines.put("getUnitQuantity", new ItemQuantity(AmountFactory.ONE, null));
        lines.put("getQuantity", AmountFactory.of(2L));
        lines.put("getPrice", AmountFactory.parse("2.46"));
        lines.put("getPriceNet", AmountFactory.parse("2.00"));
        lines.put("getDiscount", AmountFactory.ZERO);
        // Order number 12 becomes the invoice's order number. Receipt number 34, together with POS
        // 2, forms its id. The receipt proxy carries the customer.
        EditorSettings order = stub(EditorSettings.class, Map.of("getOrderNumber", 12, "getReceiptNumber", 34,
                "getReceipt", stub(Receipt.class, Map.of("getInvoiceParty", customer)),
                "getItems", stub(OrderItems.class, lines)));
        DataMap product = new DataMap();
        product.put("ProductId", ids.createIntIdentifier(7));

        // Format \N with counter 0 is enough numbering here. The product source returns the record
        // with ProductId 7 for every lookup.
        VatInvoiceDocument invoice = create(numbersOf("\\N", 0), stub(ProductSource.class, Map.of("getProductRecord", product)), order);

        SaleDocument sale = invoice.getDocument();
        // The ids are compared as strings. POS 2 and receipt 34 must give the same text as
        // createIntArrayIdentifier(2, 34).
        assertEquals(ids.createIntArrayIdentifier(2, 34).asString(), sale.getId().asString());
        assertEquals(Integer.valueOf(12), sale.getOrderNumber());
        assertSame(customer, sale.getRecipient());
        assertSame(customer, sale.getBuyer());
        assertEquals(1, sale.getLineCount());
        DocumentLine line = sale.getLine(0);
        assertEquals("5901234", line.getCode());
        // BigDecimal compareTo ignores scale, so 2.46 matches whatever scale the gross price
        // carries.
        assertEquals(0, new BigDecimal("2.46").compareTo(line.getRetailPriceGross().toBigDecimal()));
        assertEquals(7, ids.getIntValue(line.getProductId()));
    }

    // a stored invoice: its number, paid amount, currency payment and links come back from the record
    @Test
    void storedInvoiceIsOpened() throws Exception {
        // One STRUCT entry, PLN 24.60, makes up the currency list; it comes back as the first
        // payment block.
        DataMap currency = new DataMap();
        currency.put("CurrencyCode", "PLN");
        currency.put("Total", new BigDecimal("24.60"));
        DataList currencies = new DataList(ValueType.STRUCT);
        currencies.add(currency);
        DataMap link = new DataMap();
        link.put("DocId", ids.createIntIdentifier(9));
        link.put("Type", Integer.valueOf(25));
        link.put("Reference", "OO 3");
        DataList links = new DataList(ValueType.STRUCT);
        links.add(link);
        DataMap record = new DataMap();
        record.put("DocId", ids.createIntIdentifier(5));
        record.put("DocNumber", "FV 7/2026");
        record.put("CurrencyInfo", currencies);
        record.put("Value1", new BigDecimal(2460));
        record.put("Links", links);
        record.put("OOTotalBrutto", new BigDecimal("3.00"));
        record.put("OOTotalToPay", new BigDecimal("3.00"));

        VatInvoiceDocument invoice = DeliveryDocumentFactory.openDeliveryEditor(record, null, null, null, null, null,
                null, null, null, null, numbersOf("\\N", 0), null, null, null, company(), false, null, null, false);

        assertEquals("FV 7/2026", invoice.getDocument().getDocNumber());
        // The stored Value1 of 2460 comes back unchanged from getTotalCents.
        assertEquals(2460, invoice.getTotalCents());
        assertEquals("PLN", invoice.getDocument().getPaymentBlocks().get(0).getCurrencyCode());
        // The link's Type and Reference come back as the kind and number of the first linked
        // document.
        assertEquals(25, invoice.getLinkedDocuments().get(0).getKind());
        assertEquals("OO 3", invoice.getLinkedDocuments().get(0).getNumber());
    }

    /**
     * Shared by the two new-invoice tests. Only the product source (first argument), the numbering
     * port and the order (second to last) vary.
     */
    private VatInvoiceDocument create(DataAccess numbers, ProductSource products, EditorSettings order) {
        return DeliveryDocumentFactory.createDeliveryEditor(products, null, null, null, null, null, null, null, null,
                false, numbers, null, null, null, null, null, false, false, false, 0, company(), false, null, null,
                null, false, null, false, null, order, null);
    }

    /**
     * A CompanyRecord built from data holding only Name and ShopNumber; every invoice in this
     * class uses it.
     */
    private static CompanyRecord company() {
        DataMap data = new DataMap();
        data.put("Name", "Sklep");
        data.put("ShopNumber", "1");
        return CompanyRecords.fromData(data);
    }

    // a data port whose format and day counter are given
    private static DataAccess numbersOf(String format, int counter) {
        // The counter is boxed into the map and unboxed by the proxy for the int-returning method.
        return stub(DataAccess.class, Map.of("getInventoryTypeName", format, "getInventoryCount", counter));
    }

    // an interface answering by method name (false / 0 / null for the rest)
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, ?> answers) {
        // Each call looks up the method's name. A found value is returned as it is, and a missing
        // one gives null for reference return types.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            Object v = answers.get(m.getName());
            if (v != null || !m.getReturnType().isPrimitive()) {
                return v;
            }
            // Missing primitive answers: false for boolean, and Integer 0 for any other primitive
            // return type.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
        });
    }
}
