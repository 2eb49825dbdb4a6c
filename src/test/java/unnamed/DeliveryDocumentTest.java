/*
 * Runs DeliveryDocument over a source document built in memory. The printer, numbering and stock
 * store are stubbed, so each call is either recorded or written to real Receipt and ReceiptItem
 * tables. open() writes a minimal ini, installs it as the application config, and wires the stubs
 * into the long constructor. The tests then finish a document and check what was printed, numbered
 * and saved, or they read the lines it built. printed and numbered are instance lists, and the
 * numbering stub derives its number from the number of print entries so far.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class DeliveryDocumentTest {

    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Every prepare and print call, kept as text; cleared between the two acceptance cases.
     */
    private final List<String> printed = new ArrayList<String>();
    private final List<Integer> numbered = new ArrayList<Integer>(); // the document types the numbering is asked for
    /**
     * store() reads this field only when a save happens, so only tests that finish a document need
     * it set.
     */
    private Connection con;

    // the store behind DataAccess.saveStock: the document into Receipt, its lines into ReceiptItem
    private DataAccess store() {
        // Any DataAccess method lands here and is handled as a save. a[0] is the document,
        // inserted with PosId 1, its type and its number; its generated key is then used for one
        // ReceiptItem per line.
        return (DataAccess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataAccess.class}, (p, m, a) -> {
            DataRecord doc = (DataRecord) a[0];
            PreparedStatement ps = con.prepareStatement("INSERT INTO Receipt (PosId, Type, DocNr) VALUES (1, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setInt(1, doc.getInteger("DocumentType"));
            ps.setString(2, doc.getString("DocNumber"));
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);
            RecordList items = doc.getList("DocItems");
            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);
                PreparedStatement pi = con.prepareStatement("INSERT INTO ReceiptItem (ReceiptId, PosId, Ordinal, ProductId, Quantity, Price) VALUES (?, 1, ?, ?, ?, ?)");
                pi.setInt(1, id);
                pi.setInt(2, item.getInteger("Ordinal"));
                pi.setInt(3, ids.getIntValue(item.getRef("ProductId")));
                // Each line's corrected quantity, not its original one, is stored as Quantity.
                pi.setBigDecimal(4, item.getDecimal("CorrectedDeliveryQuantity"));
                pi.setBigDecimal(5, item.getDecimal("PurchasePriceNetto"));
                pi.executeUpdate();
            }
            // Only the new DocId is returned, as an identifier built from the generated key.
            DataMap saved = new DataMap();
            saved.put("DocId", ids.createIntIdentifier(id));
            return saved;
        });
    }

    /**
     * Two lines, products 101 and 102, each delivered as 4 at a net purchase price of 10.00.
     * corrected sets only the second line's corrected quantity: 3 differs from the original, while
     * 4 keeps the line as sent.
     */
    private DataRecord source(String corrected) {
        DataMap src = new DataMap();
        src.put("DocNumber", "WZ/7/2026");
        src.put("DocumentType", Integer.valueOf(1004));
        src.put("DeliveryDateTime", new Date(0));
        DataList desc = new DataList(ValueType.STRUCT);
        DataMap d = new DataMap();
        // The single description must read as a number; the second test replaces its text.
        d.put("Type", Integer.valueOf(52));
        d.put("description", "1");
        desc.add(d);
        src.put("Descriptions", desc);
        DataList items = new DataList(ValueType.STRUCT);
        for (int i = 1; i <= 2; i++) {
            DataMap item = new DataMap();
            item.put("ProductId", ids.createIntIdentifier(100 + i));
            item.put("IsSourcePurchaseValueBrutto", Boolean.FALSE);
            item.put("IsSourceRetailValueBrutto", Boolean.TRUE);
            item.put("VatRateTaxFree", Integer.valueOf(0));
            item.put("VatRateValue", new BigDecimal("23"));
            // Gross is net plus 23%: 10.00 × 1.23 = 12.30 and 15.00 × 1.23 = 18.45.
            item.put("PurchasePriceBrutto", new BigDecimal("12.30"));
            item.put("PurchasePriceNetto", new BigDecimal("10.00"));
            item.put("RetailPriceBrutto", new BigDecimal("18.45"));
            item.put("RetailPriceNetto", new BigDecimal("15.00"));
            item.put("OriginalDeliveryQuantity", new BigDecimal("4"));
            item.put("CorrectedDeliveryQuantity", new BigDecimal(i == 2 ? corrected : "4"));
            item.put("IsActive", Integer.valueOf(1));
            item.put("ReceiptItemId", ids.createIntIdentifier(i));
            items.add(item);
        }
        src.put("DocItems", items);
        return src;
    }

    private DeliveryDocument open(DataRecord source, boolean fromSource) throws Exception {
        // Defaults to 1004, the type the source carries.
        return open(source, fromSource, 1004);
    }

    private DeliveryDocument open(DataRecord source, boolean fromSource, int kind) throws Exception {
        File ini = File.createTempFile("delivery", ".ini");
        // setConfig replaces the global config, so each open() installs its own with
        // ExtendedPricing=0.
        Files.write(ini.toPath(), "[Application]\nExtendedPricing=0\n".getBytes());
        AppSettings.setConfig(new Config(ini, null));
        // A product source that answers null to every call.
        ProductSource products = (ProductSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProductSource.class}, (p, m, a) -> null);
        DocumentPrinter printer = new DocumentPrinter() {
            public void prepare(ProductRef2 id, DataRecord header, DatePeriod date) {
                printed.add("prepare " + id);
            }
            public String print(ProductRef2 id, RecordList lines, PrintSettings options, DataList params, DataRecord totals) {
                printed.add("print " + id + " copies " + options.getCopies() + " lines " + lines.size() + " params " + params.size());
                return "PRINTED/" + id;
            }
        };
        // Returns PZ/ plus one more than the print entries so far. The first case getting PZ/1
        // shows numbering runs before prepare.
        DocumentNumbering numbering = type -> {
            numbered.add(type);
            return "PZ/" + (printed.size() + 1);
        };
        // Identifier 7 becomes the document's id, seen as 7 in the prepare and print entries.
        // fromSource and kind are the arguments the tests vary.
        return new DeliveryDocument(source, ids.createIntIdentifier(7), printer, ProductRefRegistry.getInstance().get(1), products, null,
                null, null, null, null, null, null, numbering, null, false, store(), null, null, null, null, true, true, kind, null,
                true, null, new String[0], false, null, fromSource, "WZ/7", false);
    }

    @Test
    void acceptsADeliveryAgainstItsSource() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        con = DriverManager.getConnection("jdbc:mssql-h2:mem:delivery", "sa", "");
        SchemaLoader.load(con, "pos72.sql");

        // a quantity corrected on the delivery: the document gets its own number and is saved
        DeliveryDocument doc = open(source("3"), false);
        // Both source lines are carried into the document.
        assertEquals(2, doc.getDocument().getItemCount());
        doc.finishDocument();
        assertEquals(List.of("prepare 7", "print 7 copies 4 lines 2 params 2"), printed);
        assertEquals("PZ/1", doc.getDocument().getDocNumber());
        assertEquals(List.of(1004), numbered);
        // A single link, back to the source document.
        assertEquals(1, doc.getDocument().getLinks().size());
        assertTrue(doc.isLinkedToSource());
        // Grouped by document: one saved Receipt with the numbered DocNr and type 1004, and the
        // quantities of its lines summed.
        ResultSet rs = con.createStatement().executeQuery("SELECT r.DocNr, SUM(i.Quantity), r.Type FROM Receipt r JOIN ReceiptItem i ON i.ReceiptId = r.ReceiptId GROUP BY r.DocNr, r.Type");
        assertTrue(rs.next());
        assertEquals("PZ/1", rs.getString(1));
        assertEquals(1004, rs.getInt(3));
        // compareTo ignores the scale of the summed decimal.
        assertEquals(0, new BigDecimal("8").compareTo(rs.getBigDecimal(2)));

        // accepted as sent (from the source): saved under no number of its own, the source printed after
        printed.clear();
        // Both lines at 4, as originally delivered.
        DeliveryDocument same = open(source("4"), true);
        same.finishDocument();
        assertEquals(List.of("prepare 7", "print 7 copies 4 lines 2 params 2"), printed);
        assertEquals(null, same.getDocument().getDocNumber());
        // The id differs from the 7 given to the constructor.
        assertFalse(same.getDocument().getId().compareTo(ids.createIntIdentifier(7)) == 0);
        con.close();
    }

    @Test
    void readsTransferPricesAndRefusesABadDescription() throws Exception {
        // transfer (1008): pack prices become unit prices, the changed retail price is scaled by 10000
        DataRecord src = source("4");
        DataRecord item = (DataRecord) src.getList("DocItems").get(0);
        item.put("issourcepricevaluequantity", Integer.valueOf(3));
        item.put("quantityinbullpack", new BigDecimal("12"));
        // A pack of 12 at 24.00 gives a unit price of 24.00 / 12 = 2.00.
        item.put("PurchasePriceNetto", new BigDecimal("24.00"));
        // 125000 / 10000 = 12.5, the changed retail price expected on the line.
        item.put("ChangedPriceRetail", "125000");
        DataList lots = new DataList(ValueType.STRUCT);
        DataMap lot = new DataMap();
        lot.put("LotId", Integer.valueOf(5));
        lots.add(lot);
        // The line's lots come from LotStoreTable, one identifier per LotId, here 5.
        item.put("LotStoreTable", lots);
        // Only the first line is read and nothing is finished, so neither the store nor the
        // printer is called.
        DocumentLine line = open(src, false, 1008).getDocument().getLine(0);
        assertEquals(0, new BigDecimal("2.00").compareTo(line.getPurchasePriceNet().toBigDecimal()));
        assertEquals(0, new BigDecimal("12.5").compareTo(line.getChangedRetailPrice().toBigDecimal()));
        assertEquals(1008, line.getDocumentType());
        assertArrayEquals(new ProductRef2[] {ids.createIntIdentifier(5)}, line.getLots());

        // a date-of-issue description that is no number stops the print
        DataRecord bad = source("3");
        ((DataRecord) bad.getList("Descriptions").get(0)).put("description", "tak");
        DeliveryDocument doc = open(bad, false);
        // open succeeds with the bad description; the DiscountException comes only from
        // finishDocument.
        assertThrows(DiscountException.class, doc::finishDocument);
    }
}
