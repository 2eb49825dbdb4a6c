/*
 * Tests receipt storage against an in-memory H2 database reached through a bridge driver URL, with
 * the pos72 schema loaded fresh for each test. Each test opens its own named memory database,
 * seeds rows with plain JDBC, wraps the connection in a session from DbConnectionFactory, calls
 * the code under test and reads the results back over the raw connection. Identifiers come from
 * one IdentifierFactory per test. A receipt is addressed by a two-part int identifier of pos id
 * and receipt id. The last test instead opens a file-backed store through helpers from other
 * tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Stored receipts: whole documents written, header data from an incoming document, the EDI pending state,
// status, data removal, lists.
class ReceiptQueriesTest {

    @Test
    void appliesChangedHeaderDataToAStoredRelease() throws Exception {
        // Loading the driver class registers it with DriverManager, so the "jdbc:mssql-h2" URL
        // below resolves.
        Class.forName("h2bridge.BridgeDriver");
        // Each test uses a different memory database name, so rows seeded in one test never show
        // up in another.
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptHeader", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, OperationDate, IsActive)"
                + " VALUES (3, 14, 'WZ 1', '2026-05-04 10:00:00', 1)");
        // The DocExt row refers to ReceiptId 1, which relies on the receipt above being the first
        // row written.
        con.createStatement().executeUpdate("INSERT INTO DocExt (PosId, ReceiptId, IssueDateTime, Value1)"
                + " VALUES (3, 1, '2026-05-04 10:00:00', 0)");
        // KontrExternalId in the incoming document names this external id, and because this is the
        // only customer, CustomerId 1 is expected below.
        con.createStatement().executeUpdate("INSERT INTO Customer (ExternalId, Name) VALUES ('K-7', 'Kowalski')");
        IdentifierFactory ids = IdentifierFactories.create();
        // openSession yields the DbConnection3 session that the query classes take.
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptHeader", 30, ids).openSession();
        // A text entry carries its meaning (60) and its text, and it ends up as a
        // ReceiptDescription row with that DescType.
        DataMap text = new DataMap();
        text.put("Znaczenie", 60);
        text.put("Tekst", "nowy opis");
        DataList texts = new DataList(ValueType.STRUCT);
        texts.add(text);
        // The incoming document finds the stored receipt by its number "WZ 1", moves its operation
        // date to the 6th of the month and links the customer by external id.
        DataMap source = new DataMap();
        source.put("dokId", "WZ 1");
        source.put("TypDok", 5);
        source.put("Data", DateUtils.of(2026, 5, 6, 0, 0, 0).toDate());
        source.put("KontrExternalId", "K-7");
        source.put("PlatnikExternalId", (String) null);
        source.put("TerminPlat", 0);
        source.put("TekstDokTable", texts);

        ReceiptHeaderUpdater.updateReceiptHeader(source, db, AppContext2.getLogger());
        // The subquery reads only the type 60 description, so one row checks the customer, the day
        // and the new text together.
        ResultSet rs = con.createStatement().executeQuery("SELECT CustomerId, DAY(OperationDate),"
                + " (SELECT Description FROM ReceiptDescription WHERE DescType = 60) FROM Receipt");
        rs.next();
        assertEquals(1, rs.getInt(1));
        assertEquals(6, rs.getInt(2));
        assertEquals("nowy opis", rs.getString(3));
    }


    @Test
    void listsPendingEdiReceiptsUntilTheyAreTaken() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptPending", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // Two pending receipts of pos 3 (types 14 and 31) and one non-pending receipt of pos 4;
        // the first lookup asks for type 14 only, so only "WZ 1" comes back.
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, IsPending, IsActive, Creation)"
                + " VALUES (3, 14, 'WZ 1', 1, 1, getdate()), (3, 31, 'FV 1', 1, 1, getdate()), (4, 14, 'WZ 2', 0, 1, getdate())");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptPending", 30, ids).openSession();
        RecordCursor pending = PendingReceiptQueries.findPendingReceipts(db, null, new int[] {14}, ids);
        assertTrue(pending.next());
        assertEquals("WZ 1", pending.getRecord().getString("Number"));
        assertFalse(pending.next());
        // The cursor is closed before the same session runs the next query.
        pending.close();

        // Taking receipt (3, 1) clears its pending state, so it drops out of the next list.
        PendingReceiptQueries.updatePendingOwner(db, ids.createIntArrayIdentifier(3, 1), ids, 0, null, false);
        // taken by the EDI import: only the invoice is still pending, of any type
        pending = PendingReceiptQueries.findPendingReceipts(db, null, new int[] {0}, ids);
        assertTrue(pending.next());
        assertEquals("FV 1", pending.getRecord().getString("Number"));
        assertFalse(pending.next());
    }


    @Test
    void updatesPendingStateAndStatusAndDeletesTheDocumentData() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptStatus", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // One receipt of pos 3 with one child row each in DocExt and ReceiptDescription, which the
        // delete step below must remove.
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, IsPending, IsActive) VALUES (3, 14, 'WZ 1', 1, 1)");
        con.createStatement().executeUpdate("INSERT INTO DocExt (PosId, ReceiptId, Status) VALUES (3, 1, 0)");
        con.createStatement().executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Description) VALUES (3, 1, 60, 'x')");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptStatus", 30, ids).openSession();
        // The pair (3, 1) addresses the seeded receipt by pos id and receipt id.
        ProductRef2 wz = ids.createIntArrayIdentifier(3, 1);

        // Sets the owner name and pending state 2 in one call; the boolean flags are not examined
        // by this test.
        ReceiptQueries.setPendingOwner(wz, "Magazyn", 2, db, ids, true, false);
        ResultSet rs = con.createStatement().executeQuery("SELECT IsPending, PendingOwner FROM Receipt");
        assertTrue(rs.next() && rs.getInt(1) == 2 && "Magazyn".equals(rs.getString(2)));
        // One call writes status 3 into DocExt.Status and moves the receipt's IsPending to 4; the
        // next query reads both values.
        ReceiptQueries.updateReceiptStatus(db, wz, 3, ids);
        rs = con.createStatement().executeQuery("SELECT IsPending, (SELECT Status FROM DocExt) FROM Receipt");
        assertTrue(rs.next() && rs.getInt(1) == 4 && rs.getInt(2) == 3);

        // the child rows go, the Receipt row stays
        ReceiptQueries.deleteReceiptData(wz, 14, db, ids);
        // Adding both child counts into one column checks that both tables are empty with a single
        // value.
        rs = con.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM DocExt) + (SELECT COUNT(*) FROM ReceiptDescription),"
                + " (SELECT COUNT(*) FROM Receipt)");
        assertTrue(rs.next() && rs.getInt(1) == 0 && rs.getInt(2) == 1);
    }

    @Test
    void listsReceiptsByTypeByIdAndPending() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptLists", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // Rows of pos 3 get ids 1 to 3 (A, B, C) and D of pos 4 gets id 4; the lookup by id below
        // relies on this order.
        con.createStatement().executeUpdate("INSERT INTO Receipt (PosId, Type, DocNr, IsPending, IsActive, LastUpdate) VALUES"
                + " (3, 1001, 'A', 2, 1, getdate()), (3, 1001, 'B', 0, 1, getdate()), (3, 1007, 'C', 4, 1, getdate()), (4, 14, 'D', 1, 1, getdate())");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptLists", 30, ids).openSession();
        // by type: only the documents handed on (pending state 2 or 4)
        assertEquals(2, count(ReceiptQueries.findReceiptsByTypes(db, null, null, new int[] {1001, 1007}, ids)));
        // (3, 2) is B, which is not pending, and (4, 4) is D; both come back, so the lookup by id
        // ignores the pending state.
        assertEquals(2, count(ReceiptQueries.findReceiptsByIds(db, java.util.Arrays.asList(ids.createIntArrayIdentifier(3, 2),
                ids.createIntArrayIdentifier(4, 4)), ids)));
        // without a date: the receipts still pending
        assertEquals(1, count(ReceiptQueries.queryReceipts(db, ids, null, false)));
    }

    /**
     * Drains the cursor and closes it, so every list the test counts is released.
     */
    private static int count(RecordCursor rows) throws Exception {
        int n = 0;
        while (rows.next()) {
            n++;
        }
        rows.close();
        return n;
    }

    @Test
    void writesWholeDocumentsUnderTheNextCounter() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptWrite2", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The Pos and Store rows give writeDocument a register and a store to refer to.
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (3, 3, 'Kasa 3')");
        con.createStatement().executeUpdate("INSERT INTO Store (Name, Number) VALUES ('Sklep', 1)");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptWrite2", 30, ids).openSession();
        DataMap header = new DataMap();
        header.put("DocumentType", 14);
        // All three dates are set to now and all retail totals to zero, so only TotalToPay carries
        // a value.
        for (String date : new String[] {"OperationDate", "IssueDateTime", "DeliveryDateTime"}) {
            header.put(date, new java.util.Date());
        }
        for (String total : new String[] {"TotalRetailBrutto", "TotalRetailNetto", "TotalRetailVat"}) {
            header.put(total, java.math.BigDecimal.ZERO);
        }
        header.put("TotalToPay", new java.math.BigDecimal("12.30"));
        header.put("WarehouseId", ids.createIntIdentifier(1));
        header.put("CustomerDocumentNumber", "");
        header.put("VatRateRetailInfo", new DataList(ValueType.STRUCT));
        ProductRef2 pos = ids.createIntIdentifier(3);
        // The same header is written twice with identical flags, which must give two receipts
        // whose counter moves from 1 to 2.
        DataRecord first = ReceiptQueries.writeDocument(header, pos, pos, "jan", db, "pos", ids, 0, "", false, 0, true, false, null, 3, false, false, false);
        DataRecord second = ReceiptQueries.writeDocument(header, pos, pos, "jan", db, "pos", ids, 0, "", false, 0, true, false, null, 3, false, false, false);
        // The first element of the two-part DocId is the pos id, 3.
        assertEquals(3, ids.getIntArrayValue(first.getRef("DocId"))[0]);
        assertEquals(Integer.valueOf(2), second.getInteger("DocCounter"));
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*), SUM(TotalToPay) FROM Receipt WHERE Type = 14");
        // Two rows of 12.30 add up to 24.60, whose int value is 24.
        assertTrue(rs.next() && rs.getInt(1) == 2 && rs.getBigDecimal(2).intValue() == 24);
        // exported for sync as one page of the document
        DataRecord page = ReceiptQueries.buildDocumentRecord(first.getRef("DocId"), 0, 100, 0, db, ids, false);
        // MMid joins pos id and receipt id with a semicolon, for example "3;1".
        assertEquals("3;" + ids.getIntArrayValue(first.getRef("DocId"))[1], page.getString("MMid"));
        assertEquals(0, page.getList("DocItems").size());
        // with an item line: its export id is "pos;receipt;item"
        int receipt = ids.getIntArrayValue(first.getRef("DocId"))[1];
        // As the first product, it gets id 1, which the item insert uses as ProductId.
        con.createStatement().executeUpdate("INSERT INTO Product (Name, ExternalId) VALUES ('Chleb', 'T-1')");
        con.createStatement().executeUpdate("INSERT INTO ReceiptItem (PosId, ReceiptId, ReceiptItemId, ProductId, Quantity, IsStorno)"
                + " VALUES (3, " + receipt + ", 1, 1, 2, 0)");
        // The record is built again after the item insert, so the new line appears in DocItems.
        DataRecord item = (DataRecord) ReceiptQueries.buildDocumentRecord(first.getRef("DocId"), 0, 100, 0, db, ids, false)
                .getList("DocItems").get(0);
        assertEquals("3;" + receipt + ";1", item.getString("MMid"));
    }

    @Test
    void writesTheLotsOfAReceiptLine() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptLots", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptLots", 30, ids).openSession();
        // The batch belongs to receipt (3, 1) and carries the document number "PA 1".
        ReceiptLotBatch batch = new ReceiptLotBatch(ids.createIntArrayIdentifier(3, 1), "PA 1");
        // The sold item starts with an empty lot reference, which applyLots must fill in.
        LotItem sold = new LotItem(ids.createIntIdentifier(7), ids.createNullIdentifier(), "P-1", AmountFactory.of("2"), AmountFactory.of("10"));
        batch.setMainLot(new ReceiptLot(Integer.valueOf(1), sold));
        assertTrue(ReceiptLotWriter.applyLots(db, batch, ids, Integer.valueOf(5)));
        // a new lot for the line, its movement cleared against the receipt line (3, 1, 1)
        assertFalse(sold.getLotRef().isEmpty());
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM LotClear");
        assertTrue(rs.next() && rs.getInt(1) == 1);
    }

    @Test
    void listsTheReceiptsChargedToARoomReservation(@TempDir Path dir) throws Exception {
        // Opens a file-backed store in the temp directory through another test's helper, plus a
        // raw statement on the same database for seeding.
        DataAccess2 db = CashierOperatorServiceTest.openPos(dir, "roomReport");
        Statement sql = DriverManager.getConnection(LotDataServiceTest.url("roomReport"), "sa", "pos").createStatement();
        sql.executeUpdate("INSERT INTO PaymentForm (Name, Type) VALUES ('Gotówka', 0)");
        sql.executeUpdate("INSERT INTO Currency (Name, Code, IsDefault) VALUES ('PLN', 'PLN', 1)");
        // two receipts of today, the first charged to a room reservation (its id, symbol, name and date)
        sql.executeUpdate("INSERT INTO Receipt (PosId, ReceiptId, Type, IsActive, IsPending, OperationDate, TotalToPay)"
                + " VALUES (1, 1, 1, 1, 0, getdate(), 30), (1, 2, 1, 1, 0, getdate(), 12)");
        // Only receipt 1 gets the reservation descriptions; receipt 2 has none.
        sql.executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Description)"
                + " VALUES (1, 1, 113, 'R-17'), (1, 1, 123, 'AP'), (1, 1, 122, 'Kowalski'), (1, 1, 124, '20261412')");
        sql.executeUpdate("INSERT INTO ReceiptPayment (PosId, ReceiptId, PaymentFormId, CurrencyId, [Value], ValueInCurrency)"
                + " VALUES (1, 1, 1, 1, 30, 30), (1, 2, 1, 1, 12, 12)");
        // the receipt list as the start's ReceiptDbProxy reads it over the controller
        ReceiptDbProxy receipts = new ReceiptDbProxy(db, Executors.newSingleThreadExecutor());
        // The window runs one day either side of now, so both of today's receipts fall inside it,
        // yet only the one charged to a reservation is listed.
        ResultList list = receipts.listDocumentsSimple(new int[] {1}, DateUtils.fromMillis(System.currentTimeMillis() - 86400000L),
                DateUtils.fromMillis(System.currentTimeMillis() + 86400000L), RecordAction.OperationDate, null);
        assertEquals(1, list.size());
        assertEquals("R-17", list.get(0).getString("RoomReservationId"));
        // Each listed receipt carries its own payments, and receipt 1 has exactly one.
        assertEquals(1, list.get(0).getList("ReceiptPayments").size());
        db.close();
    }
}
