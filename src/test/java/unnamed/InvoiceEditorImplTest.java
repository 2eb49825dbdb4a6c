/*
 * Builds invoices from receipts with InvoiceEditorImpl in three setups: interface proxies made by
 * stub, a ReceiptProcessor proxy that captures the saved record, and the whole program started by
 * PosApplication over h2bridge in-memory databases. Each run follows the same order: construct the
 * editor over a receipt, call reapplyItemPrices to compute lines and VAT, select the payer, then
 * call printInvoice. printInvoice saves through the ReceiptProcessor and prints through
 * FilePrinter to files written by StandInPrinter. AppSettings and a stored Preferences value are
 * put back in finally blocks.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pcpos7.application.main.Session;

// An invoice from a receipt: lines copied from the receipt, VAT totals by rate, payer by NIP, saved and printed.
class InvoiceEditorImplTest {

    // an object of an interface answering the named methods with the given values
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... nameValue) {
        // nameValue alternates method name and value. A repeated name keeps its last value, and an
        // odd count fails on nameValue[i + 1].
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < nameValue.length; i += 2) {
            values.put((String) nameValue[i], nameValue[i + 1]);
        }
        // A default method with no listed value runs its own body. hashCode and equals use
        // identity, so stubs work as map keys. Any other unlisted method throws
        // UnsupportedOperationException naming it, which shows which call a test must still
        // answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.isDefault() && !values.containsKey(m.getName())) {
                return java.lang.reflect.InvocationHandler.invokeDefault(p, m, a);
            } else if (m.getName().equals("hashCode")) {
                return System.identityHashCode(p);
            } else if (m.getName().equals("equals")) {
                return p == a[0];
            } else if (!values.containsKey(m.getName())) {
                throw new UnsupportedOperationException(m.getName());
            }
            // For example, lines {l0, l1} make getLine(1) return l1, while getPayments, whose
            // return type is an array, gets the whole array.
            Object v = values.get(m.getName());
            // an array answers a get(int) method by index
            return v instanceof Object[] && !m.getReturnType().isArray() ? ((Object[]) v)[(Integer) a[0]] : v;
        });
    }

    /**
     * A line's value is its price times its quantity, for example 54.00 x 2 = 108.00. The line and
     * its product share one TaxRate holding the rate as a whole percent.
     */
    static ReceiptLine line(int position, int product, int rate, String price, int qty) {
        Amount p = AmountFactory.parse(price), value = p.multiply(AmountFactory.of(qty));
        TaxRate tax = () -> AmountFactory.of(rate);
        ProductInfo info = stub(ProductInfo.class, "getId", IdentifierFactories.create().createIntIdentifier(product), "getName", "P" + product,
                "getTaxRate", tax, "getProductType", null);
        return stub(ReceiptLine.class, "getPosition", position, "getProduct", info, "getTaxRate", tax, "isDeposit", false, "isPackageReturn", false,
                "isVoided", false, "isPriceLocked", false, "getUnitPrice", p, "getBasePrice", p, "getFinalPrice", p, "getValue", value,
                "getQuantity", new ItemQuantity(AmountFactory.of(qty), null), "getExternalId", "");
    }

    // receipt 7 (NIP 526-025-02-74): 123.00 at 23% and 2 x 54.00 at 8%
    static ReceiptRecord receipt(Amount discount, ReceiptPayment[] payments) {
        // The receipt's document id is the two-int ref (1, 7).
        return receipt(IdentifierFactories.create().createIntArrayIdentifier(1, 7), discount, payments);
    }

    static ReceiptRecord receipt(ProductRef2 documentId, Amount discount, ReceiptPayment[] payments) {
        // The lines are 123.00 x 1 and 54.00 x 2, so the receipt is 231.00 gross.
        ReceiptLine[] lines = {line(0, 10, 23, "123.00", 1), line(1, 11, 8, "54.00", 2)};
        return stub(ReceiptRecord.class, "getNumber", 7, "getReceiptId", 7, "getDocumentId", documentId,
                "getFiscalNumber", 15, "getTerminalCode", "K1", "getPrinterNumber", 1, "isImported", false, "getCustomer", null,
                "getNip", "5260250274", "getDiscount", discount, "getLineCount", 2, "getLine", lines, "getPayments", payments);
    }

    static PaymentEntry entry(int form, Printer type, String value) {
        // A payment of the given amount with a form of the given id and type.
        PaymentForm pf = stub(PaymentForm.class, "getId", IdentifierFactories.create().createIntIdentifier(form), "getType", type);
        return stub(PaymentEntry.class, "getPaymentForm", pf, "getValue", AmountFactory.parse(value));
    }

    @Test
    void receiptDiscountAndPaymentsCarryOver() throws Exception {
        AppContext2.setSession(new Session());
        // Pays 150.00 in cash and 100.00 by card, with 10.00 change.
        CurrencyPayment pln = stub(CurrencyPayment.class, "getChange", AmountFactory.parse("10.00"), "getEntryCount", 2,
                "getEntry", new PaymentEntry[] {entry(1, Printer.CASH, "150.00"), entry(2, Printer.CARD, "100.00")});
        // Holds a single currency payment.
        ReceiptPayment payment = new ReceiptPayment() {
            public int size() {
                return 1;
            }

            public CurrencyPayment get(int index) {
                return pln;
            }
        };
        // The discount of 23.10 is 10% of the receipt's 231.00.
        InvoiceEditorImpl editor = new InvoiceEditorImpl(null, () -> stub(ReceiptProcessor.class), "FV", null,
                receipt(AmountFactory.parse("23.10"), new ReceiptPayment[] {payment}), null, false, new HashMap<String, String>(), null, false);
        // The discount leaves 110.70 and 97.20 gross. VAT out of gross is 110.70 x 23/123 = 20.70
        // and 97.20 x 8/108 = 7.20, which totals 27.90.
        editor.reapplyItemPrices();
        // the receipt's 10% discount is spread over the rates: 110.70 at 23% and 97.20 at 8%
        assertEquals(AmountFactory.parse("27.90"), editor.getTotalTax());
        // payments by form, the change taken off the cash
        Map<String, Amount> paid = new HashMap<String, Amount>();
        for (DiscountRule rule : editor.getPaymentSummary()) {
            paid.put(rule.getForm().getType().name(), rule.getAmount());
        }
        // Cash is 150.00 less the 10.00 change, giving 140.00.
        assertEquals(AmountFactory.parse("140.00"), paid.get("CASH"));
        assertEquals(AmountFactory.parse("100.00"), paid.get("CARD"));
        assertFalse(editor.isFullyPaid());
    }

    @Test
    void invoiceFromReceiptSavedAndPrinted(@TempDir Path dir) throws Exception {
        // The ini names MatrixPrinter for VAT invoices.
        Files.write(dir.resolve("pos.ini"), "[Printers]\nVATInvoice=MatrixPrinter\n".getBytes());
        // The current settings are kept so finally can put them back.
        Config before = AppSettings.getSettings();
        AppSettings.setSettings(new Config(dir.resolve("pos.ini").toFile(), null));
        File prints = dir.resolve("prints").toFile();
        StandInPrinter device = new StandInPrinter(prints);
        // StandInPrinter is passed as both devices, so printing works without a setPrinter call,
        // and its files land in prints.
        AppContext2.setPrinters(new DocumentPrinterFactory(new FilePrinter(device, device, dir.resolve("tpl").toString(),
                new Logger(java.util.logging.Logger.getLogger("print")), false), true), null, null);
        AppContext2.setSession(new Session());
        try {
            InvoiceParty buyer = stub(InvoiceParty.class, "getId", IdentifierFactories.create().createIntIdentifier(3), "getName", "Firma",
                    "getAddress", "Prosta 1", "getPostalCode", "00-001", "getCity", "Warszawa", "getTaxId", "526-025-02-74", "getCode", "F1");
            ItemLine customers = stub(ItemLine.class, "findByNip", new InvoiceParty[] {buyer});
            Map<String, DataRecord> saved = new HashMap<String, DataRecord>();
            CompanyRecord shop = stub(CompanyRecord.class, "getName", "Sklep", "getNip", "1111111111", "getBankAccount", "PL01");
            ReceiptProcessor processor = stub(ReceiptProcessor.class, "readStoreInfo", shop, "saveAndReturnDocument", null);
            // Default methods run their own body. saveAndReturnDocument keeps the record it is
            // given and returns a fixed invoice number. Every other call goes to processor.
            ReceiptProcessor saving = (ReceiptProcessor) Proxy.newProxyInstance(ReceiptProcessor.class.getClassLoader(),
                    new Class<?>[] {ReceiptProcessor.class}, (p, m, a) -> {
                        if (m.isDefault()) {
                            return java.lang.reflect.InvocationHandler.invokeDefault(p, m, a);
                        } else if (m.getName().equals("saveAndReturnDocument")) {
                            saved.put("invoice", (DataRecord) a[0]);
                            DataMap r = new DataMap();
                            r.put("InvoiceNumber", "FV 1/2026");
                            return r;
                        }
                        return m.invoke(processor, a);
                    });
            // The receipt has no discount and no payments.
            ReceiptRecord receipt = receipt(AmountFactory.ZERO, null);
            Cashier cashier = stub(Cashier.class, "getId", IdentifierFactories.create().createIntIdentifier(1), "getName", "Kasjer");

            InvoiceEditorImpl editor = new InvoiceEditorImpl(customers, () -> saving, "FV", cashier, receipt, null, false,
                    new HashMap<String, String>(), new String[0], false);
            editor.reapplyItemPrices();
            // 123.00 at 23% and 2 x 54.00 at 8%: VAT 23.00 + 8.00
            assertEquals(AmountFactory.parse("31.00"), editor.getTotalTax());
            // Net is 123.00 - 23.00 + 108.00 - 8.00 = 200.00.
            assertEquals(AmountFactory.parse("200.00"), editor.getTotalNet());
            // The VAT table has one row per rate.
            assertEquals(2, editor.getVatAdapter().getRowCount());
            // the same receipt twice is refused; without a buyer nothing is saved
            assertEquals(ValidationResult.Duplicate, editor.addReceipt(receipt));
            InvoiceException noBuyer = assertThrows(InvoiceException.class, () -> editor.printInvoice(new Callback()));
            assertEquals(InvoiceErrorCode.INVOICE_CUSTOMER_MUST_BE_SET, noBuyer.getErrorCode());
            // the one party with the receipt's NIP becomes payer and buyer
            editor.selectPayerByNip(null);
            assertSame(buyer, editor.getBuyer());
            assertEquals(DocumentTypeCode.rrkFakturaDoParagonuZNIP, editor.getPayerType());

            editor.printInvoice(new Callback());
            DataRecord invoice = saved.get("invoice");
            // Both receipt lines become DocItems, the gross is 123.00 + 108.00 = 231.00, and the
            // payer NIP is stored without dashes, as the receipt gives it.
            assertEquals(2, invoice.getList("DocItems").size());
            assertEquals(AmountFactory.parse("231.00"), invoice.getAmount("TotalBrutto"));
            assertEquals("5260250274", invoice.getString("PayerNip"));
            // The only file in this test's temp prints folder is the invoice.
            String text = Files.readString(prints.listFiles()[0].toPath());
            assertTrue(text.contains("Faktura VAT FV 1/2026") && text.contains("Nabywca: Firma"), text);
            assertTrue(text.contains("VAT 23%: netto 100.00 VAT 23.00 brutto 123.00"), text);
        } finally {
            // Restores the settings even if an assertion failed.
            AppSettings.setSettings(before);
        }
    }

    // The editor as its host makes it: over the ReceiptDbProxy of the started program's controller, with what the
    // start sets (session, customers, printers over the printer stand-in); on both kinds the invoice for receipt 7 is stored
    // and printed, and the sale read for a return names that invoice; on the POS database its refund invoice is then made
    // (RefundInvoicePrinter over the same ReceiptDbProxy), stored and printed.
    @Test
    void invoiceForReceiptStoredThroughTheStartedProgram(@TempDir Path dir) throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes,
        // so the program's connections and the test's see the same rows.
        String pos = "jdbc:mssql-h2:mem:invoicePos;DB_CLOSE_DELAY=-1", pcm = "jdbc:mssql-h2:mem:invoicePcm;DB_CLOSE_DELAY=-1";
        Connection posDb = DriverManager.getConnection(pos, "sa", "pos"), pcmDb = DriverManager.getConnection(pcm, "sa", "");
        SchemaLoader.load(posDb, "pos72.sql");
        posDb.createStatement().executeUpdate("INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1)");
        // A one-element array lets the check lambdas hand the refund printout back to the test.
        String[] refund = new String[1];
        String text = invoiceOnStartedProgram(dir.resolve("pos"), "pospremium", section("LocalDatabase", pos, "pos"), started -> {
            // the cashier's shift the invoice is written in, and receipt 7 of this POS
            DataMap op = new DataMap();
            // The operator fields as writeOperator takes them. The id of the written operator is
            // read from its result.
            for (Object[] f : new Object[][] {{"OperatorId", ids.createNullIdentifier()}, {"RoleKey", ""}, {"Name", "Anna"}, {"FamilyName", "Nowak"},
                    {"Description", ""}, {"CashierNumber", 7}, {"Identifier", "anna"}, {"EncodedPassword", ""}, {"PrepaidUserNew", ""},
                    {"PrepaidPasswordNew", ""}, {"PosId", started.getStation()}, {"IsDeleted", false}, {"IsOffline", false}}) {
                op.put((String) f[0], f[1]);
            }
            // The login callback always answers CreateNewShift, so a new shift is opened for this
            // operator.
            started.loginOperator(started.writeOperator(op).getRef("OperatorId"), (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
            // The station's int id keys every POS row inserted below.
            int station = ids.getIntValue(started.getStation());
            posDb.createStatement().executeUpdate("INSERT INTO Receipt (ReceiptId, PosId, Type, DocNr, Creation) VALUES (7, " + station + ", 1, 'PAR/7', CURRENT_TIMESTAMP)");
            // its lines (as the invoice's receipt lines 0 and 1) and the cash payment form the invoice read takes
            posDb.createStatement().executeUpdate("INSERT INTO ReceiptItem (ReceiptItemId, PosId, ReceiptId, ProductId, Price, Quantity) VALUES (0, "
                    + station + ", 7, 10, 123, 1), (1, " + station + ", 7, 11, 54, 2)");
            posDb.createStatement().executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Got\u00f3wka', 0, 1)");
            // the invoice's buyer (customer 3), whom the refund invoice reads back
            posDb.createStatement().executeUpdate("INSERT INTO Customer (CustomerId, Name, Nip, IsActive) VALUES (3, 'Firma', '5260250274', 1)");
            // The receipt ref (station, 7) is what the editor and the check are built over.
            return ids.createIntArrayIdentifier(station, 7);
        }, (db, receipt) -> {
            // the receipt read for a return names its invoice (RefundableSale's invoice reference)
            java.sql.ResultSet invoice = posDb.createStatement().executeQuery("SELECT ReceiptId FROM Receipt WHERE Type = 9");
            // On the POS database the stored invoice is the Type 9 row.
            assertTrue(invoice.next());
            // The invoice ref's second int is the invoice's ReceiptId.
            assertEquals(invoice.getInt(1), ids.getIntArrayValue(db.readReturn(receipt).getHeader().getInvoiceRef())[1]);
            refund[0] = RefundInvoicePrinterTest.refundInvoice(db, receipt, dir.resolve("pos").resolve("prints"));
        });
        // The invoice is joined through ReceiptToReceipt to the receipt it covers. Its number
        // starts with FVKL/, its gross is 231, and it links receipt 7.
        java.sql.ResultSet rs = posDb.createStatement().executeQuery("SELECT r.DocNr, r.TotalBrutto, l.ReceiptId2 FROM Receipt r"
                + " JOIN ReceiptToReceipt l ON l.PosId = r.PosId AND l.ReceiptId = r.ReceiptId WHERE r.Type = 9");
        assertTrue(rs.next() && rs.getString(1).startsWith("FVKL/") && rs.getBigDecimal(2).intValue() == 231 && rs.getInt(3) == 7);
        assertTrue(text.contains("Faktura VAT " + rs.getString(1)) && text.contains("Nabywca: Firma"), text);
        // the refund invoice (type 12) for the whole sale: stored with its two lines and linked to the receipt, printed
        rs = posDb.createStatement().executeQuery("SELECT r.DocNr, r.TotalBrutto, l.ReceiptId2, (SELECT COUNT(*) FROM ReceiptItem i"
                + " WHERE i.PosId = r.PosId AND i.ReceiptId = r.ReceiptId) FROM Receipt r JOIN ReceiptToReceipt l ON l.PosId = r.PosId"
                + " AND l.ReceiptId = r.ReceiptId WHERE r.Type = 12");
        // The refund invoice is checked the same way: gross 231, linked receipt 7, and two stored
        // lines.
        assertTrue(rs.next() && rs.getBigDecimal(2).intValue() == 231 && rs.getInt(3) == 7 && rs.getInt(4) == 2);
        assertTrue(refund[0].contains("Faktura korygujaca " + rs.getString(1)) && refund[0].contains("Nabywca: Firma")
                && refund[0].contains("Razem: 231"), refund[0]);

        // The pcm72 database is filled only now, after the POS run.
        SchemaLoader.load(pcmDb, "pcm72.sql");
        pcmDb.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, MagId, Numer, Nazwa, Aktywny) VALUES (1, 1, 3, 'POS1', 1)");
        pcmDb.createStatement().executeUpdate("INSERT INTO Dok (DokId, TypDok, NrDok, Data, Razem, UzId, Aktywny) VALUES (7, 21, 'PAR 7', CURRENT_TIMESTAMP, 231, 1, 1)");
        pcmDb.createStatement().executeUpdate("INSERT INTO Kontrahent (KontrId, Nazwa, NIP, Aktywny) VALUES (3, 'Firma', '5260250274', 1)");
        pcmDb.createStatement().executeUpdate("INSERT INTO Towar (TowId, Nazwa, Kod, Aktywny) VALUES (10, 'P10', '10', 1), (11, 'P11', '11', 1)");
        pcmDb.createStatement().executeUpdate("INSERT INTO PozDok (DokId, Kolejnosc, TowId, CenaDet, CenaPrzedRab, CenaPoRab, RabatProc, IloscPlus, IloscMinus, Stawka)"
                + " VALUES (7, 0, 10, 123, 100, 100, 0, 1, 0, 2300), (7, 1, 11, 54, 50, 50, 0, 2, 0, 800)");
        // This kind gets both a Database and a LocalDatabase section. Its receipt id is the single
        // int 7, the document's DokId.
        text = invoiceOnStartedProgram(dir.resolve("pcm"), "pcm72", section("Database", pcm, "") + section("LocalDatabase",
                "jdbc:mssql-h2:mem:invoicePcmLocal;DB_CLOSE_DELAY=-1", ""), started -> ids.createIntIdentifier(7),
                (db, receipt) -> {
                    // the receipt read for a return names its invoice and has its lines
                    java.sql.ResultSet invoice = pcmDb.createStatement().executeQuery("SELECT DokId FROM Dok WHERE TypDok = 36");
                    assertTrue(invoice.next());
                    RefundableSale sale = db.readReturn(receipt);
                    // Here the invoice ref is a single int, compared directly with DokId.
                    assertEquals(invoice.getInt(1), ids.getIntValue(sale.getHeader().getInvoiceRef()));
                    assertEquals(2, sale.getItemCount());
                    refund[0] = RefundInvoicePrinterTest.refundInvoice(db, receipt, dir.resolve("pcm").resolve("prints"));
                });
        // its lines carry the discount the back office's line reader takes
        assertFalse(pcmDb.createStatement().executeQuery("SELECT p.RabatProc FROM PozDok p JOIN Dok d ON d.DokId = p.DokId"
                + " WHERE d.TypDok = 36 AND p.RabatProc IS NULL").next());
        // On this database the invoice is the TypDok 36 document, gross 231 with two lines.
        rs = pcmDb.createStatement().executeQuery("SELECT NrDok, Razem, (SELECT COUNT(*) FROM PozDok p WHERE p.DokId = d.DokId) FROM Dok d WHERE TypDok = 36");
        assertTrue(rs.next() && rs.getBigDecimal(2).intValue() == 231 && rs.getInt(3) == 2);
        assertTrue(text.contains("Faktura VAT " + rs.getString(1)) && text.contains("Nabywca: Firma"), text);
        // its header as the back office's invoice reader takes it: payment term (days to the due date), payment form, buyer
        rs = pcmDb.createStatement().executeQuery("SELECT d.TerminPlat, d.FormaPlat, k.KontrId FROM Dok d JOIN DokKontr k ON k.DokId = d.DokId WHERE d.TypDok = 36");
        // The term is positive because the due date was set 14 days ahead. The payment form is 0,
        // and the buyer is customer 3.
        assertTrue(rs.next() && rs.getInt(1) > 0 && rs.getInt(2) == 0 && rs.getInt(3) == 3);
        // the refund invoice (type 37, the buyer's) with the two lines matched to the invoice's follows the invoice; the invoice's
        // copy (type 38) with its two lines follows the refund
        rs = pcmDb.createStatement().executeQuery("SELECT r.NrDok, i.NrDok, (SELECT COUNT(*) FROM PozDok p WHERE p.DokId = c.DokId),"
                + " (SELECT COUNT(*) FROM PozDok p WHERE p.DokId = r.DokId)"
                + " FROM Dok r JOIN DokKontr k ON k.DokId = r.DokId AND k.KontrId = 3 JOIN Zaleznosc ri ON ri.DokId = r.DokId"
                + " JOIN Dok i ON i.DokId = ri.PoprzedniDokId AND i.TypDok = 36 JOIN Zaleznosc cr ON cr.PoprzedniDokId = r.DokId"
                + " JOIN Dok c ON c.DokId = cr.DokId AND c.TypDok = 38 WHERE r.TypDok = 37");
        assertTrue(rs.next() && rs.getInt(3) == 2 && rs.getInt(4) == 2);
        assertTrue(refund[0].contains("Faktura korygujaca " + rs.getString(1) + " do faktury " + rs.getString(2))
                && refund[0].contains("Nabywca: Firma") && refund[0].contains("VAT 23%: 123.00") && refund[0].contains("Razem: 231"), refund[0]);
    }

    /**
     * Runs after the program has started and returns the id of the receipt to invoice.
     */
    interface Setup {
        ProductRef2 receiptOf(DataAccess2 started) throws Exception;
    }

    /**
     * Runs after printInvoice, with the same ReceiptDbProxy and receipt id the editor used.
     */
    interface Check {
        void afterSave(ReceiptDbProxy db, ProductRef2 receipt) throws Exception;
    }

    /**
     * Builds one database section of the ini: driver, URL, user sa and the given password as
     * SerialNo.
     */
    private static String section(String name, String url, String password) {
        return "[" + name + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url + "\nUserName=sa\nSerialNo=" + password
                + "\nMaxCursors=10\nRefresh=1\n";
    }

    // starts the program on that kind of database, prints the invoice for the receipt that setup gives, then checks; the printout
    private String invoiceOnStartedProgram(Path dir, String kind, String databases, Setup setup, Check check) throws Exception {
        Files.createDirectories(dir);
        Path ini = dir.resolve("pcpos.ini");
        // The ini picks the database kind and names MatrixPrinter for VAT invoices.
        Files.write(ini, ("[Application]\nDatabaseKind=" + kind + "\nPosName=POS1\nPosNumber=1\nIsHarmonogramOnPcm72ON=N\n"
                + "[Printers]\nVATInvoice=MatrixPrinter\n" + databases).getBytes("UTF-8"));
        Preferences stored = Preferences.userRoot().node("pl/com/galnolix/pcpos7"); // where Settings keeps its values
        // The old value is kept for finally, where null means the key was absent and is removed.
        String printDir = stored.get(StandInPrinter.DIR_SETTING, null);
        Settings.getInstance().set(StandInPrinter.DIR_SETTING, dir.resolve("prints").toString());
        try {
            // the pcm72 controller's closing flag is static: an earlier test's close() set it, which stops the new monitor
            java.lang.reflect.Method writing = Class.forName("pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.MainDbController")
                    .getDeclaredMethod("setWriting", boolean.class);
            writing.setAccessible(true);
            // setWriting is static, so it is invoked with a null receiver.
            writing.invoke(null, false);
            PosApplication.start(ini.toString());
            ReceiptDbProxy db = new ReceiptDbProxy(PosApplication.getContext(), Executors.newSingleThreadExecutor());
            ProductRef2 receiptId = setup.receiptOf(PosApplication.getContext());
            // The receipt stub carries the id from setup, no discount and no payments.
            ReceiptRecord receipt = receipt(receiptId, AmountFactory.ZERO, null);
            InvoiceParty buyer = stub(InvoiceParty.class, "getId", IdentifierFactories.create().createIntIdentifier(3), "getName", "Firma",
                    "getAddress", "Prosta 1", "getPostalCode", "00-001", "getCity", "Warszawa", "getTaxId", "526-025-02-74", "getCode", "F1");
            Cashier cashier = stub(Cashier.class, "getId", IdentifierFactories.create().createIntIdentifier(1), "getName", "Kasjer");
            // The editor reads and saves through db, the same proxy the check receives.
            InvoiceEditorImpl editor = new InvoiceEditorImpl(stub(ItemLine.class, "findByNip", new InvoiceParty[] {buyer}), () -> db, "FV",
                    cashier, receipt, null, false, new HashMap<String, String>(), new String[0], false);
            editor.reapplyItemPrices();
            editor.selectPayerByNip(null);
            // The due date is 14 days ahead, which the pcm check reads as a positive payment term.
            DatePeriod due = DateUtils.now();
            due.addDays(14);
            editor.setDueDate(due);
            editor.printInvoice(new Callback());
            // The invoice is read before check runs, while it is the only file in prints, since
            // check may print a refund into the same folder.
            String invoice = Files.readString(dir.resolve("prints").toFile().listFiles()[0].toPath());
            check.afterSave(db, receiptId);
            return invoice;
        } finally {
            if (printDir == null) {
                stored.remove(StandInPrinter.DIR_SETTING);
            } else {
                stored.put(StandInPrinter.DIR_SETTING, printDir);
            }
            // The program is closed in finally, so the next call can start it again.
            PosApplication.instance.close();
        }
    }
}
