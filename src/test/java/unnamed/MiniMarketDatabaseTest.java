/*
 * Builds the MiniMarket back-office database the way application start does, then drives its save,
 * read, delete, document and shutdown calls against an in-memory H2 database reached through the
 * h2bridge driver. open loads the schema, seeds fixed master rows and any extra rows, writes an
 * ini naming that database, then runs the application's private id hand-off and market opening by
 * reflection and returns the resulting database. header, line and entries build the records a
 * document save expects, and stock reads the warehouse quantity straight over JDBC so bookings can
 * be checked. Each test uses its own database name, so identity values are predictable and tests
 * share no state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pl.com.galnolix.pcpos7.application.main.PosApplication;

// The back-office database on pos72: create, initialize (cache read), master data saved and read through tasks, shutdown.
class MiniMarketDatabaseTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the seeding connection, the application and the later direct JDBC checks all see the same
     * data.
     */
    private static String url(String name) {
        return "jdbc:mssql-h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    // The MiniMarket database as the start opens it (PosApplication.openMarket over [Database]), on pos72 with a warehouse
    // POS, the back-office station's own cash point (named by its address), a unit, a category, a product with stock and rows.
    static MiniMarketDatabase open(Path dir, String name, String... rows) throws Exception {
        // Loading the driver class registers it with DriverManager before the first connection is
        // made.
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url(name), "sa", "")) {
            // The schema must exist before any of the inserts below.
            SchemaLoader.load(con, "pos72.sql");
            // POS1 gets id 1 and MAG id 2; saved documents carry 2 as the first part of their key,
            // as the document test asserts.
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0), ('MAG', 2, 1, 2)");
            // This POS gets id 3, so the register list in the controller test counts three.
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('"
                    + java.net.InetAddress.getLocalHost().getHostAddress() + "', 3, 1, 0)");
            con.createStatement().executeUpdate("INSERT INTO UnitName (Name, Precission, IsActive) VALUES ('kg', 3, 1)");
            con.createStatement().executeUpdate("INSERT INTO Category (Name, IsActive) VALUES ('Kolor', 1)");
            con.createStatement().executeUpdate("INSERT INTO Product (Name, IsActive) VALUES ('Mleko', 1)");
            // Mleko (product 1) starts at 10 in store 1; stock() reads this row, and finalization
            // books against it.
            con.createStatement().executeUpdate("INSERT INTO Stock (ProductId, StoreId, Quantity, Blocked, Reserved, Price) VALUES (1, 1, 10, 0, 0, 0)");
            // Extra rows run after the base rows, so their identity values continue from them:
            // another Product gets id 2.
            for (String row : rows) {
                con.createStatement().executeUpdate(row);
            }
        }
        // The ini names the same in-memory URL, so the application connects to the database seeded
        // above.
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, ("[Application]\nPosName=POS1\n[Database]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url(name)
                + "\nUserName=sa\nSerialNo=\nMaxCursors=2\n").getBytes("UTF-8"));
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        IdentifierFactory ids = IdentifierFactories.create();
        // Invoking with a null target means handOnIds is static; it runs before openMarket, and
        // both use the same factory and logger.
        Method handOn = PosApplication.class.getDeclaredMethod("handOnIds", IdentifierFactory.class, Logger.class);
        handOn.setAccessible(true);
        handOn.invoke(null, ids, AppContext.getLogger());
        // The constructor's runnable is a no-op; only the market field is needed afterwards.
        PosApplication app = new PosApplication(() -> { });
        Method openMarket = PosApplication.class.getDeclaredMethod("openMarket", Config.class, IdentifierFactory.class, Logger.class);
        openMarket.setAccessible(true);
        openMarket.invoke(app, config, ids, AppContext.getLogger());
        // The opened database is read back from the private market field, so a rename breaks open
        // with NoSuchFieldException.
        Field market = PosApplication.class.getDeclaredField("market");
        market.setAccessible(true);
        return (MiniMarketDatabase) market.get(app);
    }

    @Test
    void openSaveUnitAndShutdown(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarket");
        IdentifierFactory ids = IdentifierFactories.create();
        // The iterator's first entry is the seeded kg unit, and the first category is the seeded
        // Kolor.
        Iterator<DataRecord> units = db.getUnitIterator();
        assertEquals("kg", units.next().getString("Name"));
        assertEquals("Kolor", db.getCategoryList().get(0).getName());

        DataMap record = new DataMap();
        // A null identifier makes the save an insert; saveUnit then sets the assigned reference on
        // the object, checked just below.
        record.put("UnitNameId", ids.createNullIdentifier());
        record.put("Name", "szt");
        record.put("Precission", Integer.valueOf(0));
        record.put("IsDeleted", Boolean.FALSE);
        UnitOfMeasure unit = UnitFactory.create(record);
        db.saveUnit(unit);
        assertNotNull(unit.getProductRef());
        assertEquals("szt", db.getUnit(unit.getProductRef()).getName());
        // Deleted only after the read above; shutdown is the last call of each test.
        db.deleteUnit(unit.getProductRef());
        db.shutdown();
    }

    // Master data: a category saved, read back and marked deleted; a VAT rate, a barcode and a card format, a discount
    // level and a customer saved; a document counter.
    @Test
    void savesMasterDataAndCounters(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketCategory");
        DataMap record = new DataMap();
        // A null CategoryId makes this save an insert, and the empty CategoryValues list gives the
        // category no values.
        record.put("CategoryId", IdentifierFactories.create().createNullIdentifier());
        record.put("Name", "Rozmiar");
        record.put("IsDeleted", Boolean.FALSE);
        record.put("CategoryValues", new DataList(ValueType.STRUCT));
        Category category = new Category(record);
        db.saveCategory(category);
        assertEquals("Rozmiar", db.getCategory(category.getId()).getRecord().getString("Name"));
        // Deleting marks the row rather than removing it: the same id still reads back, with
        // IsDeleted set.
        db.deleteCategory(category.getId());
        assertTrue(db.getCategory(category.getId()).getRecord().getBoolean("IsDeleted"));
        DataMap rate = new DataMap();
        rate.put("VatRateId", IdentifierFactories.create().createNullIdentifier());
        rate.put("Value", new java.math.BigDecimal("5"));
        rate.put("IsTaxFree", Boolean.FALSE);
        rate.put("IsDeleted", Boolean.FALSE);
        rate.put("ExternalId", "");
        TaxRates vat = TaxRatesFactory.create(rate);
        db.saveVatRate(vat);
        // compareTo lets a stored 5 with a different scale still match.
        assertEquals(0, db.getVatRate(vat.getId()).getRate().compareTo(AmountFactory.of(5)));
        DataMap format = new DataMap();
        // RecordUtils supplies the null identifier here; Code, Date and Control are filled with
        // empty strings in the loop below.
        format.put("CustomerCardFormatId", RecordUtils.getNullIdentifier());
        format.put("Name", "Karta stalego klienta");
        format.put("Mask", "29XXXXXXXXXX");
        format.put("Prefix", "29");
        format.put("CodeType", Integer.valueOf(1));
        format.put("Discount", "5");
        for (String text : new String[] {"Code", "Date", "Control"}) {
            format.put(text, "");
        }
        CustomerCardFormat card = new CustomerCardFormat(format);
        db.saveCustomerCardFormat(card);
        DataMap level = new DataMap();
        level.put("DiscountLevelId", RecordUtils.getNullIdentifier());
        level.put("LevelNumber", Integer.valueOf(2));
        level.put("DiscountValue", new java.math.BigDecimal("7.5"));
        DiscountLevel discount = new DiscountLevel(level);
        db.saveDiscountLevel(discount);
        // For the card format only the id is checked, since the save assigns it.
        assertNotNull(card.getId());
        assertEquals(0, db.getDiscountLevel(discount.getId()).getRecord().getDecimal("DiscountValue").compareTo(new java.math.BigDecimal("7.5")));
        DataMap party = new DataMap();
        party.put("CustomerId", RecordUtils.getNullIdentifier());
        for (String text : new String[] {"Name", "City", "ZIPCode", "Street", "BankName", "PhoneNumber", "BankAccount", "NIP"}) {
            party.put(text, text.equals("Name") ? "Hurtownia Lux" : "");
        }
        CustomerParty customer = new CustomerParty(party);
        db.saveCustomer(customer);
        assertEquals("Hurtownia Lux", db.getCustomer(customer.getId()).getRecord().getString("Name"));
        // The customer row survives the delete with IsActive 0; the query takes the first Customer
        // row, which is this one, as no other customer is seeded.
        db.deleteCustomer(customer.getId());
        try (Connection con = DriverManager.getConnection(url("miniMarketCategory"), "sa", "")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT IsActive FROM Customer");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
        // two assortments: each keeps the id it was saved under, in the cache and as read back
        for (String name : new String[] {"Nabial", "Pieczywo"}) {
            DataMap group = new DataMap();
            group.put("ProductGroupId", RecordUtils.getNullIdentifier());
            group.put("Name", name);
            group.put("IsDeleted", Boolean.FALSE);
            AssortmentItem assortment = new AssortmentItem(group);
            db.saveAssortment(assortment);
            assertEquals(name, db.getAssortment(assortment.getId()).getRecord().getString("Name"));
        }
        // Both saved groups are listed, and the second still carries an id.
        assertEquals(2, db.getAssortmentList().length);
        assertNotNull(db.getAssortmentList()[1].getId());
        DataMap barcode = new DataMap();
        barcode.put("BarcodeFormatId", RecordUtils.getNullIdentifier());
        barcode.put("IsDeleted", Boolean.FALSE);
        barcode.put("Name", "Waga");
        barcode.put("Prefix", "21");
        // Number fields are plain autoboxed ints here, unlike the BigDecimal values elsewhere.
        barcode.put("NumberLength", 5);
        barcode.put("PluGroupIdentifier", 2);
        barcode.put("PriceVerifier", true);
        barcode.put("WeighedInterpretation", 10);
        barcode.put("WeighedPrecision", 3);
        BarcodeFormat scale = new BarcodeFormat(barcode);
        db.saveBarcodeFormat(scale);
        // The format is found by its prefix 21 and has the id the save assigned.
        assertEquals(0, db.getBarcodeFormat("21").getId().compareTo(scale.getId()));
        // The counter is written and read back through the database itself, for the same type and
        // date.
        db.updateDocumentCounter(1001, DateUtils.of(2026, 3, 2), 12);
        assertEquals(12, db.getDocumentCounter(1001, DateUtils.of(2026, 3, 2)));
        db.shutdown();
    }

    // A document header as the back office saves it.
    private static DataMap header(IdentifierFactory ids, int type) {
        // Every date field gets the current time, and every total is 3.00, which matches one line
        // of 2 at 1.50; DocCounter 0 and empty lists for items, VAT info and descriptions complete
        // the header.
        DataMap dr = new DataMap();
        dr.put("DocumentType", Integer.valueOf(type));
        for (String date : new String[] {"OperationDate", "CreationDateTime", "IssueDateTime", "DeliveryDateTime"}) {
            dr.put(date, DateUtils.now().toDate());
        }
        for (String text : new String[] {"Description", "CustomerDocumentNumber", "DocNumber", "EdiOrginalClearedDocumentNumber", "ExternalDocNumber"}) {
            dr.put(text, "");
        }
        for (String total : new String[] {"TotalRetailBrutto", "TotalRetailNetto", "TotalRetailVat", "TotalToPay"}) {
            dr.put(total, new java.math.BigDecimal("3.00"));
        }
        // Warehouse 1 is the store whose Stock row stock() reads.
        dr.put("WarehouseId", ids.createIntIdentifier(1));
        dr.put("DocCounter", Integer.valueOf(0));
        dr.put("DocItems", new DataList(ValueType.STRUCT));
        dr.put("VatRateRetailInfo", new DataList(ValueType.STRUCT));
        dr.put("Descriptions", new DataList(ValueType.STRUCT));
        return dr;
    }

    /**
     * Reads Mleko's store-1 quantity straight from the table over a fresh connection and fails the
     * test when the row is missing.
     */
    static java.math.BigDecimal stock(String name) throws Exception {
        try (Connection con = DriverManager.getConnection(url(name), "sa", "")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Quantity FROM Stock WHERE ProductId = 1 AND StoreId = 1");
            assertTrue(rs.next());
            return rs.getBigDecimal(1);
        }
    }

    // A line of product 1 (Mleko): quantity 2 (ordered 3) at 1.50, VAT 23%.
    static DataMap line(IdentifierFactory ids, int itemId) {
        DataMap item = new DataMap();
        // ItemId and Ordinal both take the given number.
        item.put("ItemId", Integer.valueOf(itemId));
        item.put("ProductId", ids.createIntIdentifier(1));
        item.put("Ordinal", Integer.valueOf(itemId));
        item.put("IsActive", Integer.valueOf(1));
        item.put("VatRateTaxFree", Integer.valueOf(0));
        item.put("VatRateValue", new java.math.BigDecimal("23"));
        item.put("ProductType", Integer.valueOf(0));
        item.put("IsSourcePurchaseValueBrutto", Boolean.FALSE);
        item.put("IsSourceRetailValueBrutto", Boolean.TRUE);
        item.put("IsSourcePriceValueQuantity", Integer.valueOf(0));
        item.put("IsPriceRetailPurchase", Integer.valueOf(0));
        item.put("Barcode", "5900000000001");
        item.put("CorrectedDeliveryQuantity", new java.math.BigDecimal("2"));
        item.put("OriginalDeliveryQuantity", new java.math.BigDecimal("3"));
        for (String price : new String[] {"OldRetailPriceBrutto", "OldRetailPriceNetto", "RetailPriceBrutto", "RetailPriceNetto",
                "CorrectedPurchasePriceBrutto", "CorrectedPurchasePriceNetto", "DefaultPurchasePriceNetto", "DefaultPurchasePriceBrutto",
                "PurchasePriceNetto", "PurchasePriceBrutto"}) {
            // Every price is 1.50 and every total 3.00, so line and header totals agree.
            item.put(price, new java.math.BigDecimal("1.50"));
        }
        for (String total : new String[] {"OriginalTotalRetailBrutto", "OriginalTotalRetailNetto", "OriginalTotalPurchaseBrutto",
                "OriginalTotalPurchaseNetto", "CorrectedTotalRetailBrutto", "CorrectedTotalRetailNetto", "CorrectedTotalPurchaseBrutto",
                "CorrectedTotalPurchaseNetto"}) {
            item.put(total, new java.math.BigDecimal("3.00"));
        }
        return item;
    }

    // One GS1 entry: product 1, item 1.
    static java.util.ArrayList<ExternalItem> entries(IdentifierFactory ids) {
        // The anonymous Line gives product 1, item 1, the same pair as line(ids, 1), and the
        // ExternalItem lambda hands back that line.
        ReceiptEntry.Line line = new ReceiptEntry.Line() {
            public ProductRef2 getProductId() {
                return ids.createIntIdentifier(1);
            }

            public int getItemId() {
                return 1;
            }
        };
        java.util.ArrayList<ExternalItem> list = new java.util.ArrayList<ExternalItem>();
        list.add(() -> line);
        return list;
    }

    // A document with a line (and its GS1 entry, which marks the document's DocExt status 20) saved in one transaction on the warehouse POS (the line comes back with its saved id), its
    // status set on the auxiliary database, rewritten from remote data, finalized with stock (the line's correction,
    // 2 of 3, books -1), then reissued with its line; a broken header leaves nothing.
    @Test
    void savesUpdatesFinalizesAndReissuesADocumentWithLinesOrSavesNothing(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketDocument");
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap dr = header(ids, 1001);
        dr.getList("DocItems").add(line(ids, 1));
        // The returned record carries the new DocId and the item records filled with their saved
        // ids.
        DataRecord saved = db.saveDocumentWithItems(dr, entries(ids));
        ProductRef2 doc = saved.getRef("DocId");
        try (Connection con = DriverManager.getConnection(url("miniMarketDocument"), "sa", "")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Status FROM DocExt");
            assertTrue(rs.next());
            assertEquals(20, rs.getInt(1));
        }
        // The first key part is PosId: 2, the MAG POS.
        assertEquals(2, ids.getIntArrayValue(doc)[0]);
        assertNotNull(((DataRecord) saved.getList("DocItems").get(0)).getRef("SavedReceiptItemId"));
        assertEquals(1001, db.getDocument(doc).getInteger("Type").intValue());
        // Status 2 reads back as IsPending 2.
        db.updateDocumentStatus(doc, 2);
        assertEquals(2, db.getDocument(doc).getInteger("IsPending").intValue());
        // rewritten from the remote data: number and total
        DataMap local = RecordUtils.toMap(dr);
        local.put("DocId", doc);
        local.put("DocNumber", "PZ/9");
        local.put("TotalToPay", new java.math.BigDecimal("4.00"));
        db.updateProduct(local, local, new DataRecord[0], 0, new DataList(ValueType.STRUCT));
        assertEquals("PZ/9", db.getDocument(doc).getString("DocNr"));
        assertEquals(0, db.getDocument(doc).getDecimal("TotalToPay").compareTo(new java.math.BigDecimal("4.00")));
        // Quantity before finalization, compared after the booking.
        java.math.BigDecimal before = stock("miniMarketDocument");
        // The status reports stock management on and no warehouse exchange, and under it
        // finalization books the line's correction against store 1.
        db.updateDocumentNote(doc, null, new DocumentStatus() {
            public boolean isManageStock() {
                return true;
            }

            public boolean isExchangeWarehouse() {
                return false;
            }

            public int getType() {
                return 1001;
            }
        }, new DataList(ValueType.STRUCT), "");
        assertEquals(0, stock("miniMarketDocument").compareTo(before.subtract(java.math.BigDecimal.ONE)));
        // The copy record gives the new key as MpId and its number as MpDocNumber.
        DataRecord copy = db.updateProductDocument(doc, null, null, new DataList(ValueType.STRUCT), 0);
        // reissued: the source is closed as 1002, the copy is a new 1001 under the next number, with the line
        assertEquals(1002, db.getDocument(doc).getInteger("Type").intValue());
        DataRecord reissued = db.getDocument(copy.getRef("MpId"));
        assertEquals(1001, reissued.getInteger("Type").intValue());
        assertEquals(copy.getString("MpDocNumber"), reissued.getString("DocNr"));
        // copyId[0] is PosId and copyId[1] ReceiptId, used to count the copy's items directly in
        // the table.
        int[] copyId = ids.getIntArrayValue(copy.getRef("MpId"));
        try (Connection con = DriverManager.getConnection(url("miniMarketDocument"), "sa", "")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ReceiptItem WHERE PosId = " + copyId[0]
                    + " AND ReceiptId = " + copyId[1]);
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        // With TotalToPay gone from the reused header, the save throws ServiceException.
        dr.remove("TotalToPay");
        assertThrows(ServiceException.class, () -> db.saveDocumentWithItems(dr, new java.util.ArrayList<ExternalItem>()));
        // A key with no document throws ServiceException rather than returning null.
        assertThrows(ServiceException.class, () -> db.getDocument(ids.createIntArrayIdentifier(2, 3)));
        db.shutdown();
    }

    // An invoice: its lines document (with a line) and the invoice document saved in one transaction and linked; the
    // delivery date of the lines document fixed on the auxiliary database (the shift fix).
    @Test
    void savesAnInvoiceWithItsLinesDocument(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketInvoice");
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap invoice = header(ids, 1020);
        // The invoice header carries an explicit null ShiftId.
        invoice.put("ShiftId", ids.createNullIdentifier());
        DataMap lines = header(ids, 1001);
        lines.getList("DocItems").add(line(ids, 1));
        // The lines document gets ReceiptId 1 and the invoice 2, as the two asserts below show.
        DataRecord saved = db.saveInvoice(lines, entries(ids), invoice,
                null, null, null, null, new java.util.ArrayList<pl.com.galnolix.pos72db.VatRateKey>());
        assertEquals(2, ids.getIntArrayValue(saved.getRef("DocId"))[1]);
        assertEquals(1, ids.getIntArrayValue(saved.getRecord("ResultWZ").getRef("DocId"))[1]);
        // This URL omits DB_CLOSE_DELAY and still reaches the same named database, which stays
        // open while the application holds it.
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:miniMarketInvoice", "sa", "")) {
            // The link row runs from the invoice (2) to its lines document (1) and has type 17.
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Type FROM ReceiptToReceipt WHERE ReceiptId = 2 AND ReceiptId2 = 1");
            assertTrue(rs.next());
            assertEquals(17, rs.getInt(1));
            // The delivery date read back next equals the second date passed here.
            db.updateDocumentDates(saved.getRecord("ResultWZ").getRef("DocId"), DateUtils.of(2026, 3, 2), DateUtils.of(2026, 3, 3), true);
            rs = con.createStatement().executeQuery("SELECT DeliveryDateTime FROM DocExt WHERE ReceiptId = 1");
            assertTrue(rs.next());
            // java.sql.Date equality compares full milliseconds, so this holds only when the
            // stored timestamp falls at local midnight of that day.
            assertEquals(java.sql.Date.valueOf("2026-03-03"), new java.sql.Date(rs.getTimestamp(1).getTime()));
        }
        db.shutdown();
    }
}
