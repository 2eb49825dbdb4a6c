package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The back-office controller on pos72: document counters, cash registers and their shifts, totals, pending documents, formulas.
class MarketPremiumDbControllerTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    private MarketPremiumDbController open(Path dir, String name, String... rows) throws Exception {
        String url = "jdbc:mssql-h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pos72.sql");
            for (String row : rows) {
                con.createStatement().executeUpdate(row);
            }
        }
        DbConnection pool = DbConnection.create(ids, 2, false, name, 0);
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, "[DefaultLoyaltyService]\nPendingDocumentTypes=1011\n".getBytes("UTF-8"));
        return MarketPremiumDbController.create(null, pool, null, ConfigLoader.load(ini.toString(), "Application", "UserConfig"),
                ids, false, "POS1", true, 0);
    }

    @Test
    void countersCashRegistersTotalsAndPendingDocuments(@TempDir Path dir) throws Exception {
        MarketPremiumDbController db = open(dir, "mpdc",
                "INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0)",
                "INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('MAG', 2, 1, 2)",
                "INSERT INTO OperatorSession (OperatorId, PosId, ShiftId) VALUES (1, 1, 1)",
                "INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStatus) VALUES (1, '2026-03-02 08:00:00', 1)",
                "INSERT INTO Receipt (PosId, DocNr, Type, IsActive, IsPending, State, TotalBrutto, TotalToPay, OperationDate)"
                        + " VALUES (1, 'WZ/1', 1001, 1, 1, 2, 12.30, 12.30, '2026-03-02 09:00:00')",
                "INSERT INTO ReceiptVat (PosId, ReceiptId, VatRate, Netto, Vat, Brutto) VALUES (1, 1, 23, 10, 2.30, 12.30)",
                "INSERT INTO Ingredient (PacketId, IngredientId, Quantity, Type) VALUES (5, 6, 2, 0)");
        DatePeriod march = DateUtils.of(2026, 3, 2);

        assertEquals(0, db.readDocumentCounter(1001, march));
        db.writeDocumentCounter(1001, march, 7);
        assertEquals(7, db.readDocumentCounter(1001, DateUtils.of(2026, 1, 20)));
        db.writeDocumentCounter(1001, march, 8);
        assertEquals(8, db.readDocumentCounter(1001, march));
        assertEquals(1, db.readTotalDocCount());

        RecordCursor registers = db.loadCashRegisterList();
        int count = 0;
        while (registers.next()) {
            count++;
        }
        assertEquals(2, count);
        RecordCursor shifts = db.loadCashRegisterShifts(ids.createIntIdentifier(1), march);
        assertEquals(true, shifts.next());
        assertEquals(1, shifts.getRecord().getInteger("OperatorId").intValue());

        ProductRef2 doc = ids.createIntArrayIdentifier(1, 1);
        DataRecord totals = db.loadDocumentWithTotals(doc);
        assertEquals("WZ/1", totals.getString("DocNr"));
        assertEquals(1, totals.getList("Vat").size());
        assertEquals("WZ/1", db.loadDocumentByDate(march, ids.createIntIdentifier(1)).getString("DocNr"));

        assertEquals("WZ/1", db.loadPendingReceipt(doc).getString("DocNr"));
        db.finalizeReceipt(doc, null, false, false, 1001, null, "");
        assertNull(db.loadPendingReceipt(doc));

        RecordCursor formulas = db.loadFormulaList(2, ids.createIntIdentifier(5));
        assertEquals(true, formulas.next());
        assertEquals(0, formulas.getRecord().getDecimal("Quantity").compareTo(new java.math.BigDecimal(2)));
        db.close();
    }

    // Stock sync: every active product gets a Stock row of the warehouse (template store 1) at 0; rows kept as they are.
    @Test
    void syncStockAddsMissingStockRows(@TempDir Path dir) throws Exception {
        MarketPremiumDbController db = open(dir, "mpdcStock",
                "INSERT INTO Product (Name, IsActive) VALUES ('A', 1)",
                "INSERT INTO Product (Name, IsActive) VALUES ('B', 1)",
                "INSERT INTO Product (Name, IsActive) VALUES ('C', 0)",
                "INSERT INTO Stock (ProductId, StoreId, Quantity, Blocked, Reserved, Price) VALUES (2, 1, 5, 0, 0, 0)");
        db.syncStock(null);
        DbConnection3 session = db.getPrimaryDb().openSession();
        assertEquals(0, StockService.getStockQuantity(ids.createIntIdentifier(1), ids.createIntIdentifier(1), session, ids, false).compareTo(AmountFactory.ZERO));
        assertEquals(0, StockService.getStockQuantity(ids.createIntIdentifier(2), ids.createIntIdentifier(1), session, ids, false).compareTo(AmountFactory.of(5)));
        assertNull(StockService.getStockQuantity(ids.createIntIdentifier(3), ids.createIntIdentifier(1), session, ids, false));
        session.close();
        db.close();
    }

    // A document header saved on the back-office warehouse POS (Pos of type 2), read back with its totals.
    @Test
    void savesADocumentHeader(@TempDir Path dir) throws Exception {
        MarketPremiumDbController db = open(dir, "mpdcHeader",
                "INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0)",
                "INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('MAG', 2, 1, 2)");
        DataMap dr = new DataMap();
        dr.put("DocumentType", Integer.valueOf(1001));
        for (String date : new String[] {"OperationDate", "CreationDateTime", "IssueDateTime", "DeliveryDateTime"}) {
            dr.put(date, DateUtils.now().toDate());
        }
        for (String text : new String[] {"Description", "CustomerDocumentNumber", "DocNumber", "EdiOrginalClearedDocumentNumber", "ExternalDocNumber"}) {
            dr.put(text, "");
        }
        dr.put("TotalRetailBrutto", new java.math.BigDecimal("3.00"));
        dr.put("TotalRetailNetto", new java.math.BigDecimal("2.44"));
        dr.put("TotalRetailVat", new java.math.BigDecimal("0.56"));
        dr.put("TotalToPay", new java.math.BigDecimal("3.00"));
        dr.put("WarehouseId", ids.createIntIdentifier(1));
        dr.put("DocCounter", Integer.valueOf(0));
        dr.put("DocItems", new DataList(ValueType.STRUCT));
        dr.put("VatRateRetailInfo", new DataList(ValueType.STRUCT));
        dr.put("Descriptions", new DataList(ValueType.STRUCT));

        ProductRef2 doc = db.saveDocumentWithPayment(dr, null).getRef("DocId");
        assertEquals(2, ids.getIntArrayValue(doc)[0]);
        DataRecord totals = db.loadDocumentWithTotals(doc);
        assertEquals(1001, totals.getInteger("Type").intValue());
        assertEquals(0, totals.getDecimal("TotalToPay").compareTo(new java.math.BigDecimal("3.00")));
        db.close();
    }
}
