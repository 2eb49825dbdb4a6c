/*
 * Covers printing and customer picking on a VatInvoiceDocument. A stored invoice is printed to a
 * text printer together with its linked package rotation. A new invoice is numbered on an
 * in-memory pcm72 database and printed fiscally, with a PDF job queued. SaleController customer
 * selection is checked last. The tests replace process-wide state in AppSettings and AppContext2,
 * which the field initialisers and restore put back after each test. Invoices come from newInvoice
 * or openDeliveryEditor and get one line from addLine.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.Session;

// A VAT invoice editor printing through the printer stand-ins, and picking its buyer with name suggestions.
class VatInvoicePrintTest {

    private static final IdentifierFactory IDS = IdentifierFactories.create();
    /**
     * JUnit builds a new instance for each test method, so these fields hold the values from just
     * before that test.
     */
    private final Config settingsBefore = AppSettings.getSettings();
    private final Config configBefore = AppSettings.getConfig();
    private final Stations stationsBefore = AppSettings.getInstance().getStations();

    /**
     * Store, fiscal printer and printers are reset to null rather than to earlier values, since
     * only settings, config and stations are captured.
     */
    @AfterEach
    void restore() {
        AppSettings.setSettings(settingsBefore);
        AppSettings.setConfig(configBefore);
        AppSettings.getInstance().setStations(stationsBefore);
        AppSettings.setStore(null);
        AppSettings.setFiscalPrinter(null);
        AppContext2.setPrinters(null, null, null);
    }

    /**
     * Delegates to InvoiceEditorImplTest.stub, which takes alternating method names and answers.
     */
    static <T> T stub(Class<T> type, Object... nameValue) {
        return InvoiceEditorImplTest.stub(type, nameValue);
    }

    /**
     * Writes the ini text as UTF-8 into the test directory and loads that file as a Config.
     */
    static Config config(Path dir, String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes("UTF-8"));
        return new Config(dir.resolve(name).toFile(), null);
    }

    static CompanyRecord shop() {
        // Only getName, getNip and getShopNumber are answered; other methods get the stub's
        // defaults.
        return stub(CompanyRecord.class, "getName", "Sklep", "getNip", "1111111111", "getShopNumber", "1");
    }

    // 2 x 12.30 at 23%
    static void addLine(VatInvoiceDocument invoice) {
        SaleDocument sale = invoice.getDocument();
        DocumentLine line = sale.createLine();
        TaxRates vat = new TaxRates();
        vat.setId(IDS.createIntIdentifier(1));
        vat.setRate(AmountFactory.of(23));
        line.setTaxRates(vat);
        // Product id 10 is set both on the ProductEntry and in the record behind the item view.
        line.setProduct(new ProductEntry(IDS.createIntIdentifier(10), null, null));
        DataMap product = new DataMap();
        product.put("ProductId", IDS.createIntIdentifier(10));
        line.setItemView(new ItemView(product, null));
        line.setCorrectedQuantity(AmountFactory.of(2));
        line.setRetailPriceGross(AmountFactory.parse("12.30"));
        // The value is set directly to 24.60, 2 x 12.30, rather than left to be computed from
        // quantity and price.
        line.setValue(AmountFactory.parse("24.60"));
        sale.addLine(line, true);
    }

    /**
     * Only the numbering port, the customer list (ItemLine) and the row context (ItemContext)
     * vary. A fresh Session and the shop are always passed.
     */
    static VatInvoiceDocument newInvoice(DataAccess numbers, ItemLine customers, ItemContext rows) {
        return DeliveryDocumentFactory.createDeliveryEditor(null, null, null, null, null, null, null, null, null, false, numbers, rows,
                customers, null, new Session(), null, false, false, false, 0, shop(), false, null, null, null, false, null, false, null,
                null, null);
    }

    @Test
    void storedInvoiceAndItsPackageRotationPrintOnTheTextPrinter(@TempDir Path dir) throws Exception {
        // VATInvoiceWithoutReceipt=MatrixPrinter routes this invoice kind to the text printer set
        // up below.
        AppSettings.setSettings(config(dir, "pos.ini", "[Printers]\nVATInvoiceWithoutReceipt=MatrixPrinter\n"));
        // The device writes each print as a file under prints, and the assertions read those files
        // back.
        StandInPrinter device = new StandInPrinter(dir.resolve("prints").toFile());
        AppContext2.setPrinters(new DocumentPrinterFactory(new FilePrinter(device, device, dir.resolve("tpl").toString(),
                new Logger(java.util.logging.Logger.getLogger("print")), false), true), null, null);
        // the package rotation document the invoice links to (kind 25)
        DataMap rotation = new DataMap();
        rotation.put("DocNr", "OO 3/2026");
        DataList rotationItems = new DataList(ValueType.STRUCT);
        DataMap crate = new DataMap();
        crate.put("Name", "Skrzynka");
        crate.put("Quantity", AmountFactory.of(2).toBigDecimal());
        rotationItems.add(crate);
        rotation.put("DocItems", rotationItems);
        // getReceipt answers the rotation record whatever id is asked, so the linked document 77
        // loads with its one crate line.
        AppSettings.setStore(stub(StoreDatabase.class, "getReceipt", rotation, "getParameters", null));
        // Registers a data source proxy for the package rotation type; every method on it answers
        // with the stub's defaults.
        DocumentDataSources.register(pl.com.galnolix.pos72db.DataSourceTypes.PACKAGE_ROTATION, stub(DocumentDataSource.class));

        DataMap record = new DataMap();
        // The id is an int array (1, 5). The link list's single entry points at document 77 with
        // Type 25.
        record.put("DocId", IDS.createIntArrayIdentifier(1, 5));
        record.put("DocNumber", "FV 5/2026");
        DataList links = new DataList(ValueType.STRUCT);
        DataMap link = new DataMap();
        link.put("DocId", IDS.createIntIdentifier(77));
        link.put("Type", Integer.valueOf(25));
        link.put("Reference", "OO 3/2026");
        links.add(link);
        record.put("Links", links);
        record.put("OOTotalBrutto", AmountFactory.parse("10.00").toBigDecimal());
        record.put("OOTotalToPay", AmountFactory.parse("10.00").toBigDecimal());
        VatInvoiceDocument invoice = DeliveryDocumentFactory.openDeliveryEditor(record, null, null, null, null, new Logger(java.util.logging.Logger.getLogger("invoice")), null, null, null,
                null, null, null, null, null, shop(), false, null, null, false);
        addLine(invoice);

        // The text printer path gives back null. The fiscal test below gets a FiscalPrintResult
        // from the same call.
        assertNull(invoice.print(true, false, "Jan Kowalski", null, new Callback(), ReceiptKind.NORMAL, true));

        // both prints share the caller's one-shot completion, so the second may still be writing
        File[] prints = dir.resolve("prints").toFile().listFiles();
        // Polls up to 50 times at 100 ms each, about 5 s, for the second file before asserting.
        for (int i = 0; i < 50 && prints.length < 2; i++) {
            Thread.sleep(100);
            prints = dir.resolve("prints").toFile().listFiles();
        }
        // The files are sorted and then joined. The checks use contains on the joined text, so no
        // line is tied to a particular file.
        Arrays.sort(prints);
        assertEquals(2, prints.length);
        String text = Files.readString(prints[0].toPath()) + Files.readString(prints[1].toPath());
        // The checked text is passed as the failure message, so a failure shows the whole print.
        assertTrue(text.contains("Faktura VAT FV 5/2026") && text.contains(" = 24.60 A") && text.contains("Wystawil Jan Kowalski"), text);
        assertTrue(text.contains("Obrot opakowaniami OO 3/2026") && text.contains("1. Skrzynka 2"), text);
    }

    @Test
    void fiscalPrintQueuesThePdfJob(@TempDir Path dir) throws Exception {
        // FiscalPrinter sends this invoice kind to the fiscal printer, and VATInvoicePdf=true asks
        // for the PDF job polled below.
        AppSettings.setSettings(config(dir, "pos.ini", "[Printers]\nVATInvoiceWithoutReceipt=FiscalPrinter\nVATInvoicePdf=true\n"));
        // The FiscalPrinters entry names printer 1 Drukarka 1, and that name appears in the fiscal
        // print text.
        AppSettings.setConfig(config(dir, "pcpos.ini", "[Invoice]\nFiscalPrinters=1:Drukarka 1\n"));
        AppSettings.setFiscalPrinter(new StandInFiscalPrinter(dir.resolve("prints").toFile()));
        Station pos = new Station(IDS.createIntIdentifier(1), "Kasa 1", 1, null);
        // The stations list holds one station, so POS 1 resolves to Kasa 1 in the print.
        AppSettings.getInstance().setStations(stub(Stations.class, "list", new Station[] {pos}));
        // numbered on H2: the day's invoice 5 is the last, so this one is FV 6/<year>
        Class.forName("h2bridge.BridgeDriver");
        // This connection is closed by hand near the end, after the queue has been read.
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:vidPrint", "sa", "");
        SchemaLoader.load(con, "pcm72.sql");
        con.createStatement().executeUpdate(
                "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES ('PosNumeracja', 'INVOICE_VAT_Format', 'FV \\N/\\R')");
        // A counter of 5 dated today means the new invoice takes 6.
        PreparedStatement ps = con.prepareStatement("INSERT INTO Dok (TypDok, NrDok, Data, KolejnyWDniu) VALUES (31, 'FV 5', ?, 5)");
        ps.setTimestamp(1, DateUtils.now().toTimestamp());
        ps.executeUpdate();
        VatInvoiceDocument invoice = newInvoice(new DocumentNumbers(DbConnectionFactory.create(con, 10, "test", 1, null).openSession()), null, null);
        String number = "FV 6/" + DateUtils.now().getYear();
        // The id (1, 6) and the station's POS id are set directly on the new invoice before it
        // prints.
        invoice.setDocId(IDS.createIntArrayIdentifier(1, 6));
        invoice.getDocument().setPosId(pos.getId());
        addLine(invoice);

        FiscalPrintResult result = invoice.print(true, false, "Jan Kowalski", null, new Callback(), ReceiptKind.NORMAL, true);

        assertTrue(result.isSuccessful());
        // The fiscal print text carries the number, the printer name and the station name
        // together.
        String fiscal = Files.readString(dir.resolve("prints").toFile().listFiles()[0].toPath());
        assertTrue(fiscal.contains("faktura " + number + " drukarka Drukarka 1 stanowisko Kasa 1"), fiscal);
        // The job carries the fiscal result's unique number and the invoice number.
        InvoicePdfJob job = PrintQueue.poll();
        assertEquals(result.getUniqueNumber(), job.getFiscalNumber());
        assertEquals(number, job.getNumber());
        con.close();
        // A second poll returns null, so exactly one job was queued and the shared queue is left
        // empty.
        assertNull(PrintQueue.poll());
    }

    @Test
    void buyerAndRecipientArePickedWithNameSuggestions() throws Exception {
        // The firm has one item name and no price names. addPriceName answers null, which suits a
        // method with no result.
        InvoiceParty firm = stub(InvoiceParty.class, "getId", IDS.createIntIdentifier(3), "getName", "Firma", "getItemNameCount", 1,
                "getItemName", new String[] {"Usluga transportowa"}, "getPriceNameCount", 0, "addPriceName", null);
        ItemLine customers = stub(ItemLine.class, "findByRef", firm);
        // findByRef returns the firm for any id. getCustomerId lists only its id, so index 0 picks
        // it.
        ItemContext rows = stub(ItemContext.class, "getCustomerId", new ProductRef2[] {firm.getId()});
        VatInvoiceDocument invoice = newInvoice(null, customers, rows);

        // The A controller fills the buyer side, covering its names and the pending sync. The B
        // controller below sets the document's recipient.
        SaleController normal = invoice.getPrintJobA();
        normal.selectCustomerAt(0);
        assertEquals("Firma", normal.getCustomerName());
        // the buyer's item name is preselected; a new price name is stored and marks the buyer for sync
        assertEquals("Usluga transportowa", invoice.getInvoiceDetails().getItemName());
        // A price name the firm does not have becomes the invoice's price name.
        normal.getPrimaryNames().enterText("Cena hurtowa");
        assertEquals("Cena hurtowa", invoice.getInvoiceDetails().getPriceName());
        // pendingSync is read as a field, so it has to stay visible to this package.
        assertTrue(invoice.pendingSync);

        SaleController gastro = invoice.getPrintJobB();
        gastro.selectCustomerAt(0);
        // Selecting on the B controller makes the firm the recipient, while the name it shows is
        // the same.
        assertSame(firm, invoice.getDocument().getRecipient());
        assertEquals("Firma", gastro.getCustomerName());
    }
}
