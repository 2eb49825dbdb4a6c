package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The back-office database on pos72: create, initialize (cache read), master data saved and read through tasks, shutdown.
class MiniMarketDatabaseTest {

    private static MiniMarketDatabase open(Path dir, String name) throws Exception {
        String url = "jdbc:mssql-h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pos72.sql");
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0), ('MAG', 2, 1, 2)");
            // the back-office station's own cash point is named by its address
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('"
                    + java.net.InetAddress.getLocalHost().getHostAddress() + "', 3, 1, 0)");
            con.createStatement().executeUpdate("INSERT INTO UnitName (Name, Precission, IsActive) VALUES ('kg', 3, 1)");
            con.createStatement().executeUpdate("INSERT INTO Category (Name, IsActive) VALUES ('Kolor', 1)");
        }
        IdentifierFactory ids = IdentifierFactories.create();
        pl.com.galnolix.pos72db.UnitNameDao.setContext(ids);
        pl.com.galnolix.pos72db.VatRateDao.setConverter(ids);
        DbConnection pool = DbConnection.create(ids, 2, false, "miniMarket", 0);
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        MiniMarketDatabase.setProviders(pool, null, pool);
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, "[Application]\nPosName=POS1\n".getBytes("UTF-8"));
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");

        MiniMarketDatabase db = MiniMarketDatabase.create(config, AppContext.getLogger(), CacheMode.ALL, false, false,
                "POS1", DateUtils.of(2026, 3, 2), new DatePeriodHolder());
        db.initialize();
        return db;
    }

    @Test
    void openSaveUnitAndShutdown(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarket");
        IdentifierFactory ids = IdentifierFactories.create();
        Iterator<DataRecord> units = db.getUnitIterator();
        assertEquals("kg", units.next().getString("Name"));
        assertEquals("Kolor", db.getCategoryList().get(0).getName());

        DataMap record = new DataMap();
        record.put("UnitNameId", ids.createNullIdentifier());
        record.put("Name", "szt");
        record.put("Precission", Integer.valueOf(0));
        record.put("IsDeleted", Boolean.FALSE);
        UnitOfMeasure unit = UnitFactory.create(record);
        db.saveUnit(unit);
        assertNotNull(unit.getProductRef());
        assertEquals("szt", db.getUnit(unit.getProductRef()).getName());
        db.shutdown();
    }

    // Master data: a category saved, read back and marked deleted; a VAT rate, a barcode and a card format, a discount
    // level and a customer saved; a document counter.
    @Test
    void savesMasterDataAndCounters(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketCategory");
        DataMap record = new DataMap();
        record.put("CategoryId", IdentifierFactories.create().createNullIdentifier());
        record.put("Name", "Rozmiar");
        record.put("IsDeleted", Boolean.FALSE);
        record.put("CategoryValues", new DataList(ValueType.STRUCT));
        Category category = new Category(record);
        db.saveCategory(category);
        assertEquals("Rozmiar", db.getCategory(category.getId()).getRecord().getString("Name"));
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
        assertEquals(0, db.getVatRate(vat.getId()).getRate().compareTo(AmountFactory.of(5)));
        DataMap format = new DataMap();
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
        DataMap barcode = new DataMap();
        barcode.put("BarcodeFormatId", RecordUtils.getNullIdentifier());
        barcode.put("IsDeleted", Boolean.FALSE);
        barcode.put("Name", "Waga");
        barcode.put("Prefix", "21");
        barcode.put("NumberLength", 5);
        barcode.put("PluGroupIdentifier", 2);
        barcode.put("PriceVerifier", true);
        barcode.put("WeighedInterpretation", 10);
        barcode.put("WeighedPrecision", 3);
        BarcodeFormat scale = new BarcodeFormat(barcode);
        db.saveBarcodeFormat(scale);
        assertEquals(0, db.getBarcodeFormat("21").getId().compareTo(scale.getId()));
        db.updateDocumentCounter(1001, DateUtils.of(2026, 3, 2), 12);
        assertEquals(12, db.getDocumentCounter(1001, DateUtils.of(2026, 3, 2)));
        db.shutdown();
    }

    // A document header as the back office saves it.
    private static DataMap header(IdentifierFactory ids, int type) {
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
        dr.put("WarehouseId", ids.createIntIdentifier(1));
        dr.put("DocCounter", Integer.valueOf(0));
        dr.put("DocItems", new DataList(ValueType.STRUCT));
        dr.put("VatRateRetailInfo", new DataList(ValueType.STRUCT));
        dr.put("Descriptions", new DataList(ValueType.STRUCT));
        return dr;
    }

    // A document with its (here no) lines saved in one transaction on the warehouse POS, its status set, rewritten from
    // remote data, then reissued; a broken header leaves nothing.
    @Test
    void savesUpdatesReissuesADocumentOrSavesNothing(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketDocument");
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap dr = header(ids, 1001);
        ProductRef2 doc = db.saveDocumentWithItems(dr, new java.util.ArrayList<ExternalItem>()).getRef("DocId");
        assertEquals(2, ids.getIntArrayValue(doc)[0]);
        assertEquals(1001, db.getDocument(doc).getInteger("Type").intValue());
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
        DataRecord copy = db.updateProductDocument(doc, null, null, new DataList(ValueType.STRUCT), 0);
        // reissued: the source is closed as 1002, the copy is a new 1001 under the next number
        assertEquals(1002, db.getDocument(doc).getInteger("Type").intValue());
        DataRecord reissued = db.getDocument(copy.getRef("MpId"));
        assertEquals(1001, reissued.getInteger("Type").intValue());
        assertEquals(copy.getString("MpDocNumber"), reissued.getString("DocNr"));
        dr.remove("TotalToPay");
        assertThrows(ServiceException.class, () -> db.saveDocumentWithItems(dr, new java.util.ArrayList<ExternalItem>()));
        assertThrows(ServiceException.class, () -> db.getDocument(ids.createIntArrayIdentifier(2, 3)));
        db.shutdown();
    }

    // An invoice: its lines document and the invoice document saved in one transaction and linked.
    @Test
    void savesAnInvoiceWithItsLinesDocument(@TempDir Path dir) throws Exception {
        MiniMarketDatabase db = open(dir, "miniMarketInvoice");
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap invoice = header(ids, 1020);
        invoice.put("ShiftId", ids.createNullIdentifier());
        DataRecord saved = db.saveInvoice(header(ids, 1001), new java.util.ArrayList<ExternalItem>(), invoice,
                null, null, null, null, new java.util.ArrayList<pl.com.galnolix.pos72db.VatRateKey>());
        assertEquals(2, ids.getIntArrayValue(saved.getRef("DocId"))[1]);
        assertEquals(1, ids.getIntArrayValue(saved.getRecord("ResultWZ").getRef("DocId"))[1]);
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:miniMarketInvoice", "sa", "")) {
            java.sql.ResultSet rs = con.createStatement().executeQuery("SELECT Type FROM ReceiptToReceipt WHERE ReceiptId = 2 AND ReceiptId2 = 1");
            assertTrue(rs.next());
            assertEquals(17, rs.getInt(1));
        }
        db.shutdown();
    }
}
