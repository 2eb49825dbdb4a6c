/*
 * Runs DocSynchronizer between two in-memory database sessions, a source and a target. Each test
 * opens its pair through FiscalReportDaoTest.session under its own names, so the tests do not
 * share rows. The tests cover shifts and sessions copied against stored last-update marks, and
 * parked rows retried through the LastUpdateNotes table. They also cover receipts with their rows,
 * fiscal reports with VAT rows, and frozen receipts. syncFlagC is a static field, so the test that
 * sets it clears it right after its call.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.TableInfo;

class DocSynchronizerTest {

    /**
     * Reads column N of a single-row query as an int, so every SQL passed here aliases its
     * COUNT(*) as N.
     */
    private static int count(DbConnection3 db, String sql) throws Exception {
        return DbConnectionFactory.querySingle(db, sql, DbConnectionFactory.newParams(), null, false).getInteger("N").intValue();
    }

    @Test
    void copiesChangedShiftsAndSessionsOnceAndRetriesParkedRows() throws Exception {
        DbConnection3 src = FiscalReportDaoTest.session("syncSrc");
        DbConnection3 dst = FiscalReportDaoTest.session("syncDst");
        IdentifierFactory ids = IdentifierFactories.create();
        // IDENTITY_INSERT lets the test fix ShiftId 17, so that the session row inserted next can
        // point at that shift.
        DbConnectionFactory.execute(src, "SET IDENTITY_INSERT OperatorShift ON; INSERT INTO OperatorShift (ShiftId, OperatorId, ShiftStatus, ShiftStart, LastUpdate)"
                + " VALUES (17, 5, 1, getdate(), getdate())", "", false);
        DbConnectionFactory.execute(src, "SET IDENTITY_INSERT OperatorSession ON; INSERT INTO OperatorSession (SessionId, OperatorId, ShiftId, PosId, Logon, LastUpdate)"
                + " VALUES (9, 5, 17, 1, getdate(), getdate())", "", false);

        // The first run copies exactly one shift and one session, counted in the returned
        // ClearingCounters, and the session keeps its ShiftId on the target.
        ClearingCounters first = DocSynchronizer.synchronizeDocument(src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, true);
        assertEquals(1, first.shiftCount);
        assertEquals(1, first.sessionCount);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM OperatorSession WHERE SessionId = 9 AND ShiftId = 17"));
        // After the run the source holds a last-update mark for OperatorSession, and the second
        // run compares against it.
        assertNotNull(TableInfo.getLastUpdate(src, "OperatorSession", false));

        // nothing changed since the stored marks: nothing is copied again
        ClearingCounters second = DocSynchronizer.synchronizeDocument(src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, true);
        assertEquals(0, second.shiftCount + second.sessionCount);

        // a parked session note is applied once its shift exists on the target, then dropped
        DbConnectionFactory.execute(dst, "DELETE FROM OperatorSession", "", false);
        // The note value is bound as the named parameter v instead of being written into the SQL
        // text.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("v", "5;17:1;9"));
        NamedQueryParams.execute(src, "INSERT INTO LastUpdateNotes (UpdateName, UpdateValue) VALUES ('SessionOffline', :v)", p, "", false);
        // Notes are read from the source and applied to the target; the session reappears there
        // and the note row is removed from the source.
        DocSynchronizer.synchronizeLastUpdateNotes(src, dst, ids, false);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM OperatorSession WHERE SessionId = 9"));
        assertEquals(0, count(src, "SELECT COUNT(*) AS N FROM LastUpdateNotes"));
    }

    @Test
    void replicatesAReceiptWithItsRows() throws Exception {
        DbConnection3 src = FiscalReportDaoTest.session("receiptSyncSrc");
        DbConnection3 dst = FiscalReportDaoTest.session("receiptSyncDst");
        IdentifierFactory ids = IdentifierFactories.create();
        // The item and the description rows below refer to ReceiptId 1, the identity value this
        // first receipt gets in the empty source.
        DbConnectionFactory.execute(src, "INSERT INTO Receipt (PosId, Type, DocNr, IsActive, IsPending, TotalToPay, Creation, LastUpdate)"
                + " VALUES (2, 8, 'PA 5', 1, 0, 7.50, getdate(), getdate())", "", false);
        DbConnectionFactory.execute(src, "INSERT INTO ReceiptItem (PosId, ReceiptId, ProductId, Quantity, Price, Ordinal)"
                + " VALUES (2, 1, 1, 3, 2.50, 1)", "", false);
        DbConnectionFactory.execute(src, "INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Description) VALUES (2, 1, 60, 'x')", "", false);
        // the receipt's POS must exist on the target
        DbConnectionFactory.execute(dst, "SET IDENTITY_INSERT Pos ON; INSERT INTO Pos (PosId) VALUES (2)", "", false);

        // The identifier pairs POS 2 with receipt 1, the same keys as the rows inserted above.
        DocSynchronizer.synchronizeReceiptRow(src, dst, ids.createIntArrayIdentifier(2, 1), "Receipt", ids, false, false);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM Receipt WHERE DocNr = 'PA 5'"));
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM ReceiptDescription WHERE DescType = 60"));
        // an item of a product the target lacks is left out until the product is there
        assertEquals(0, count(dst, "SELECT COUNT(*) AS N FROM ReceiptItem"));
        // This product gets ProductId 1 on the target, the id the skipped item refers to.
        DbConnectionFactory.execute(dst, "INSERT INTO Product (Name) VALUES ('Woda')", "", false);
        // a receipt already on the target is copied again only when merging totals (syncFlagC)
        DocSynchronizer.synchronizeReceiptRow(src, dst, ids.createIntArrayIdentifier(2, 1), "Receipt", ids, false, false);
        // Even with the product now present, a plain second call copies nothing for a receipt the
        // target already has.
        assertEquals(0, count(dst, "SELECT COUNT(*) AS N FROM ReceiptItem"));
        // syncFlagC is static and shared, so it is set only around this one call and reset at
        // once.
        DocSynchronizer.syncFlagC = true;
        DocSynchronizer.synchronizeReceiptRow(src, dst, ids.createIntArrayIdentifier(2, 1), "Receipt", ids, false, false);
        DocSynchronizer.syncFlagC = false;
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM ReceiptItem WHERE ProductId = 1"));
        // The repeated copy still leaves a single description row, so copying again does not
        // duplicate it.
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM ReceiptDescription"));
    }

    @Test
    void copiesAFiscalReportWithItsVatRowsOnceItsPosExists() throws Exception {
        DbConnection3 src = FiscalReportDaoTest.session("fiscalSyncSrc");
        DbConnection3 dst = FiscalReportDaoTest.session("fiscalSyncDst");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnectionFactory.execute(src, "INSERT INTO FiscalReport (PosId, FiscalReportNumber, ReportDate, LastUpdate)"
                + " VALUES (2, 7, getdate(), getdate())", "", false);
        // One insert adds two VAT rows for report 1, so the copy must carry both.
        DbConnectionFactory.execute(src, "INSERT INTO FiscalReportVat (PosId, FiscalReportId, VatRateValue, Brutto, Vat)"
                + " VALUES (2, 1, 23, 123, 23), (2, 1, 8, 108, 8)", "", false);
        // a report of a POS the target lacks is parked, and copied by the retry once the POS is there
        DocSynchronizer.synchronizeFiscalReport(src, dst, null, ids, false, false, false);
        // The target has no POS 2 yet, so the first call leaves it without any report.
        assertEquals(0, count(dst, "SELECT COUNT(*) AS N FROM FiscalReport"));
        DbConnectionFactory.execute(dst, "SET IDENTITY_INSERT Pos ON; INSERT INTO Pos (PosId) VALUES (2)", "", false);
        // The retry runs through synchronizeLastUpdateNotes, the same path as parked sessions, and
        // brings the header together with both VAT rows.
        DocSynchronizer.synchronizeLastUpdateNotes(src, dst, ids, false);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM FiscalReport WHERE FiscalReportNumber = 7"));
        assertEquals(2, count(dst, "SELECT COUNT(*) AS N FROM FiscalReportVat WHERE FiscalReportId = 1"));
    }

    @Test
    void copiesAFrozenReceiptOnceAndTagsItOnTheSource() throws Exception {
        DbConnection3 src = FiscalReportDaoTest.session("frozenSrc");
        DbConnection3 dst = FiscalReportDaoTest.session("frozenDst");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnectionFactory.execute(src, "INSERT INTO Receipt (PosId, Type, DocNr, IsActive, IsPending, TotalToPay, Creation, LastUpdate)"
                + " VALUES (2, 20, 'ZM 1', 1, 0, 4.00, getdate(), DATEADD(SECOND, -5, getdate()))", "", false);
        DbConnectionFactory.execute(dst, "SET IDENTITY_INSERT Pos ON; INSERT INTO Pos (PosId) VALUES (2)", "", false);
        // The frozen receipt of type 20 is copied, and the call returns the number of receipts
        // copied, here 1.
        assertEquals(1, DocSynchronizer.synchronizeFrozenReceipt(null, src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, false));
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM Receipt WHERE DocNr = 'ZM 1'"));
        // The copy also writes a description row of type 53 onto the source receipt; with it in
        // place, the second call returns 0.
        assertEquals(1, count(src, "SELECT COUNT(*) AS N FROM ReceiptDescription WHERE DescType = 53 AND Description = '2'"));
        assertEquals(0, DocSynchronizer.synchronizeFrozenReceipt(null, src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, false));
    }
}
