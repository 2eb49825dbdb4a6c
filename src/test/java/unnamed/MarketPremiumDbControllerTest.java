/*
 * Exercises the back-office controller held inside the MiniMarket database, reached by reading its
 * private premiumDb field from a database built by MiniMarketDatabaseTest.open with extra seed
 * rows. The first test runs counters, register and shift lists, document totals, the
 * pending-receipt cycle and formulas against one in-memory database. The second checks that stock
 * sync adds Stock rows without touching existing ones. Each test opens its own named database, so
 * seeded identity values start at 1 and stay predictable, and each closes the controller when
 * done.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The back-office controller on pos72: document counters, cash registers and their shifts, totals, pending documents, formulas.
class MarketPremiumDbControllerTest {

    /**
     * Single keys are int identifiers; a document key is an int-array identifier whose two parts
     * are PosId and ReceiptId.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();

    // The controller of the MiniMarket database as the start opens it (MiniMarketDatabaseTest.open).
    private MarketPremiumDbController open(Path dir, String name, String... rows) throws Exception {
        // The private premiumDb field is read by reflection, so renaming it breaks this helper
        // with NoSuchFieldException.
        Field premiumDb = MiniMarketDatabase.class.getDeclaredField("premiumDb");
        premiumDb.setAccessible(true);
        return (MarketPremiumDbController) premiumDb.get(MiniMarketDatabaseTest.open(dir, name, rows));
    }

    @Test
    void countersCashRegistersTotalsAndPendingDocuments(@TempDir Path dir) throws Exception {
        // Seed rows run after the base rows from open, so the receipt is the first one on POS 1
        // and matches the key (1, 1) used below; the ingredient row puts 2 of ingredient 6 into
        // packet 5, which the formula list reads back.
        MarketPremiumDbController db = open(dir, "mpdc",
                "INSERT INTO OperatorSession (OperatorId, PosId, ShiftId) VALUES (1, 1, 1)",
                "INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStatus) VALUES (1, '2026-03-02 08:00:00', 1)",
                "INSERT INTO Receipt (PosId, DocNr, Type, IsActive, IsPending, State, TotalBrutto, TotalToPay, OperationDate)"
                        + " VALUES (1, 'WZ/1', 1001, 1, 1, 2, 12.30, 12.30, '2026-03-02 09:00:00')",
                "INSERT INTO ReceiptVat (PosId, ReceiptId, VatRate, Netto, Vat, Brutto) VALUES (1, 1, 23, 10, 2.30, 12.30)",
                "INSERT INTO Ingredient (PacketId, IngredientId, Quantity, Type) VALUES (5, 6, 2, 0)");
        DatePeriod march = DateUtils.of(2026, 3, 2);

        // No counter row exists yet for this type and period, so the read gives 0 rather than
        // failing.
        assertEquals(0, db.readDocumentCounter(1001, march));
        db.writeDocumentCounter(1001, march, 7);
        // A date other than the one written still reads 7, so the lookup does not key on that
        // exact day; the next write then replaces the value instead of adding a second one.
        assertEquals(7, db.readDocumentCounter(1001, DateUtils.of(2026, 1, 20)));
        db.writeDocumentCounter(1001, march, 8);
        assertEquals(8, db.readDocumentCounter(1001, march));
        // The only document is the seeded receipt; the counter writes above add none.
        assertEquals(1, db.readTotalDocCount());

        RecordCursor registers = db.loadCashRegisterList();
        int count = 0;
        while (registers.next()) {
            count++;
        }
        // Three registers: POS1, MAG and the host-named POS that open inserts.
        assertEquals(3, count);
        // Shifts of register 1 for the period come back with operator 1 from the seeded
        // OperatorShift row.
        RecordCursor shifts = db.loadCashRegisterShifts(ids.createIntIdentifier(1), march);
        assertEquals(true, shifts.next());
        assertEquals(1, shifts.getRecord().getInteger("OperatorId").intValue());

        ProductRef2 doc = ids.createIntArrayIdentifier(1, 1);
        // Totals carry the header fields plus a Vat list with one entry per ReceiptVat row, here
        // the single rate-23 line.
        DataRecord totals = db.loadDocumentWithTotals(doc);
        assertEquals("WZ/1", totals.getString("DocNr"));
        assertEquals(1, totals.getList("Vat").size());
        // The same receipt is found again by day and POS id.
        assertEquals("WZ/1", db.loadDocumentByDate(march, ids.createIntIdentifier(1)).getString("DocNr"));

        assertEquals("WZ/1", db.loadPendingReceipt(doc).getString("DocNr"));
        // After finalizing, the same key no longer returns a pending receipt.
        db.finalizeReceipt(doc, null, false, false, 1001, null, "");
        assertNull(db.loadPendingReceipt(doc));

        RecordCursor formulas = db.loadFormulaList(2, ids.createIntIdentifier(5));
        assertEquals(true, formulas.next());
        // compareTo is used because the stored decimal's scale may differ from new BigDecimal(2),
        // which equals would treat as unequal.
        assertEquals(0, formulas.getRecord().getDecimal("Quantity").compareTo(new java.math.BigDecimal(2)));
        db.close();
    }

    // Stock sync: every active product gets a Stock row of the warehouse (template store 1) at 0; rows kept as they are.
    @Test
    void syncStockAddsMissingStockRows(@TempDir Path dir) throws Exception {
        // These products follow Mleko (id 1), so A gets id 2 and the inactive C gets id 3.
        MarketPremiumDbController db = open(dir, "mpdcStock",
                "INSERT INTO Product (Name, IsActive) VALUES ('A', 1)",
                "INSERT INTO Product (Name, IsActive) VALUES ('C', 0)");
        db.syncStock(null);
        // A separate session reads what the sync wrote; it is closed before the controller.
        DbConnection3 session = db.getPrimaryDb().openSession();
        // The new active product 2 gets a store-1 row at zero.
        assertEquals(0, StockService.getStockQuantity(ids.createIntIdentifier(2), ids.createIntIdentifier(1), session, ids, false).compareTo(AmountFactory.ZERO));
        // Mleko keeps its seeded 10, so the sync leaves rows that already exist as they are.
        assertEquals(0, StockService.getStockQuantity(ids.createIntIdentifier(1), ids.createIntIdentifier(1), session, ids, false).compareTo(AmountFactory.of(10)));
        // Inactive product 3 gets no row, so the lookup returns null rather than zero.
        assertNull(StockService.getStockQuantity(ids.createIntIdentifier(3), ids.createIntIdentifier(1), session, ids, false));
        session.close();
        db.close();
    }
}
