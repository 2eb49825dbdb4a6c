/*
 * Builds new invoices over a pcm72 schema in an in-memory database, pays them in cash and calls
 * save. The save runs PcmInvoiceSync on the same session. The rows written to Dok, PozDok,
 * Rozlicza, DokKontr and Zaleznosc are read back as space-joined text. newInvoice must run first,
 * since it opens con and session, which invoice, row and the save all use. The second test turns
 * on PackageMode through a temporary ini set in AppSettings, and resetConfig clears it after each
 * test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// A new VAT invoice paid in cash and saved: what the sync call stores on pcm72 (stock issue, invoice, pay-ins).
class VatInvoiceSaveTest {

    private final IdentifierFactory ids = IdentifierFactories.create();
    private Connection con;
    /**
     * Set by newInvoice and reused by invoice(), so a second editor numbers against the same
     * database.
     */
    private DbConnection3 session;

    @AfterEach
    void resetConfig() {
        AppSettings.setConfig(null);
    }

    @Test
    void savesInvoiceWithStockIssueAndPayIn() throws Exception {
        VatInvoiceDocument invoice = newInvoice("vidsave");
        SaleDocument sale = invoice.getDocument();
        addLine(sale, product(101, null), 2, "12.30");

        invoice.addPayment(cash(), null, AmountFactory.of(new BigDecimal("24.60")), AmountFactory.ZERO);
        // save runs the sync set on the editor. It writes the invoice, the document linked under
        // 17 and the pay-in linked under 18.
        invoice.save();

        // The freshly loaded database holds no invoices, so the first number is 1.
        assertEquals("1", sale.getDocNumber());
        // The ids are int arrays, and index 1 holds the DokId used in the queries below.
        int invoiceId = ids.getIntArrayValue(sale.getId())[1];
        int issueId = ids.getIntArrayValue(sale.getLinkedId(17))[1];
        int payInId = ids.getIntArrayValue(sale.getLinkedId(18))[1];
        // Razem 24.6000 is 2 x 12.30 at the column's four-decimal scale, and KolejnyWDniu 1 is the
        // day's counter.
        assertEquals("31 1 24.6000 1", row("SELECT TypDok, NrDok, Razem, KolejnyWDniu FROM Dok WHERE DokId = " + invoiceId));
        assertEquals("1015 24.6000", row("SELECT TypDok, Razem FROM Dok WHERE DokId = " + issueId));
        // The issue line holds product 101, with quantity 2 stored as IloscMinus.
        assertEquals("101 2.0000 24.6000", row("SELECT TowId, IloscMinus, Wartosc FROM PozDok WHERE DokId = " + issueId));
        // The pay-in carries the full 24.60. In the package test, Opcja1 19 goes with the
        // invoice's pay-in and 22 with the rotation's.
        assertEquals("54 24.6000 19 3", row("SELECT TypDok, Razem, Opcja1, Param4 FROM Dok WHERE DokId = " + payInId));
        // Rozlicza ties the pay-in to the invoice it settles, for the whole 24.60.
        assertEquals(invoiceId + " 24.6000", row("SELECT RozliczanyDokId, Rozliczenie FROM Rozlicza WHERE DokId = " + payInId));
        // 42 is the buyer id set in invoice().
        assertEquals("42", row("SELECT KontrId FROM DokKontr WHERE DokId = " + invoiceId));
        // Zaleznosc records the issue document as the invoice's predecessor.
        assertEquals(String.valueOf(issueId), row("SELECT PoprzedniDokId FROM Zaleznosc WHERE DokId = " + invoiceId));
        assertEquals(1, sale.getConnectedDocuments().length);
        // A fresh editor on the same session sees the saved invoice as the day's last and numbers
        // itself 2.
        assertEquals("2", invoice().getDocument().getDocNumber()); // the next invoice counts the saved one
    }

    // Returnable packages settled apart (PackageMode YES): the invoice without them, a package rotation and its own pay-in.
    @Test
    void settlesPackagesInRotationDocument() throws Exception {
        // Config is built from a File, so the settings go into a real temporary file.
        File ini = File.createTempFile("vid", ".ini");
        Files.write(ini.toPath(), "[Invoice]\nPackageWarningMode=NO\nPackageMode=YES\nCashInvoiceScope=ALWAYS\n".getBytes());
        AppSettings.setConfig(new Config(ini, null));
        VatInvoiceDocument invoice = newInvoice("vidpackage");
        SaleDocument sale = invoice.getDocument();
        addLine(sale, product(101, null), 2, "12.30");
        // Product 102 with a deposit of 0.50 is the package line: one unit at 0.50.
        addLine(sale, product(102, "0.50"), 1, "0.50");

        // The cash covers both parts: 24.60 for the goods plus 0.50 for the package makes 25.10.
        invoice.addPayment(cash(), null, AmountFactory.of(new BigDecimal("25.10")), AmountFactory.ZERO);
        invoice.save();

        int invoiceId = ids.getIntArrayValue(sale.getId())[1];
        // The invoice total leaves out the package and stays 24.6000, not 25.10.
        assertEquals("31 24.6000", row("SELECT TypDok, Razem FROM Dok WHERE DokId = " + invoiceId));
        // The rotation is the document whose predecessor is the invoice. Its total and amount to
        // pay are both the package's 0.50.
        assertEquals("1026 0.5000 0.5000", row("SELECT d.TypDok, d.Razem, d.DoZaplaty FROM Dok d JOIN Zaleznosc z ON z.DokId = d.DokId"
                + " WHERE z.PoprzedniDokId = " + invoiceId));
        // There are two TypDok 54 pay-ins, joined in Opcja1 order: 24.60 for the invoice and 0.50
        // for the rotation.
        assertEquals("19 24.6000 | 22 0.5000", row("SELECT STRING_AGG(CAST(Opcja1 AS VARCHAR) || ' ' || CAST(Razem AS VARCHAR), ' | ')"
                + " WITHIN GROUP (ORDER BY Opcja1) FROM Dok WHERE TypDok = 54"));
    }

    /**
     * Each test passes its own database name, so the in-memory databases share no rows.
     */
    private VatInvoiceDocument newInvoice(String db) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + db, "sa", "");
        SchemaLoader.load(con, "pcm72.sql");
        // The session is built with this test's IdentifierFactory, so the ids it hands out can be
        // read with getIntArrayValue.
        session = DbConnectionFactory.create(con, 10, db, 30, ids).openSession();
        return invoice();
    }

    // a new invoice editor as the program opens it, numbered and saving on the session
    private VatInvoiceDocument invoice() {
        VatInvoiceDocument invoice = DeliveryDocumentFactory.createDeliveryEditor(null, null, null, null, null, null, null,
                null, null, false, new DocumentNumbers(session), null, null, null, null, null, false, true, false, 0,
                stub(CompanyRecord.class, "getShopNumber", "1"), false, null, null, null, false, null, false, null, null, null);
        invoice.setSyncRunnable(new PcmInvoiceSync(session, 7));
        SaleDocument sale = invoice.getDocument();
        // POS 3 and buyer 42 are set before any line is added. The buyer's id is what DokKontr
        // stores.
        sale.setPosId(ids.createIntIdentifier(3));
        sale.setBuyer(stub(InvoiceParty.class, "getId", ids.createIntIdentifier(42)));
        return invoice;
    }

    // a product record; with a deposit price it is a tax-free returnable package
    private DataMap product(int id, String deposit) {
        DataMap product = new DataMap();
        product.put("ProductId", ids.createIntIdentifier(id));
        // Without a deposit the record carries only ProductId. No tax rate is given in either
        // case.
        if (deposit != null) {
            product.put("ProductType", Integer.valueOf(1));
            product.put("IsTaxFree", Boolean.TRUE);
            product.put("RetailPriceBrutto", new BigDecimal(deposit));
        }
        return product;
    }

    /**
     * Only quantity and gross price are set on the line, and the saved totals show the document
     * works out the value.
     */
    private static void addLine(SaleDocument sale, DataMap product, int quantity, String price) {
        DocumentLine line = sale.createLine();
        line.setItemView(new ItemView(product, null));
        line.setQuantity(AmountFactory.of(quantity));
        line.setRetailPriceGross(AmountFactory.of(new BigDecimal(price)));
        sale.addLine(line, true);
    }

    /**
     * Reads only the first row and joins its columns with single spaces. A null column appends as
     * the text null.
     */
    private String row(String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        rs.next();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            sb.append(i > 1 ? " " : "").append(rs.getString(i));
        }
        return sb.toString();
    }

    /**
     * A cash payment form with id 1 and type Printer.CASH. It has no record, and applySaveResult
     * ignores what the save hands back.
     */
    private PaymentForm cash() {
        return new PaymentForm() {
            public ProductRef2 getId() {
                return ids.createIntIdentifier(1);
            }

            public Printer getType() {
                return Printer.CASH;
            }

            public DataRecord getRecord() {
                return null;
            }

            public void applySaveResult(DataRecord saved) {
            }
        };
    }

    // an interface answering one method with a value and the others with nothing
    private <T> T stub(Class<T> type, String method, Object value) {
        // The named method returns the value. Other methods answer false for boolean, 0 for int
        // and null otherwise.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals(method) ? value
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null));
    }
}
