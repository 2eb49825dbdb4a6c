package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.TableInfo;

class DocSynchronizerTest {

    private static int count(DbConnection3 db, String sql) throws Exception {
        return DbConnectionFactory.querySingle(db, sql, DbConnectionFactory.newParams(), null, false).getInteger("N").intValue();
    }

    @Test
    void copiesChangedShiftsAndSessionsOnceAndRetriesParkedRows() throws Exception {
        DbConnection3 src = FiscalReportDaoTest.session("syncSrc");
        DbConnection3 dst = FiscalReportDaoTest.session("syncDst");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnectionFactory.execute(src, "SET IDENTITY_INSERT OperatorShift ON; INSERT INTO OperatorShift (ShiftId, OperatorId, ShiftStatus, ShiftStart, LastUpdate)"
                + " VALUES (17, 5, 1, getdate(), getdate())", "", false);
        DbConnectionFactory.execute(src, "SET IDENTITY_INSERT OperatorSession ON; INSERT INTO OperatorSession (SessionId, OperatorId, ShiftId, PosId, Logon, LastUpdate)"
                + " VALUES (9, 5, 17, 1, getdate(), getdate())", "", false);

        ClearingCounters first = DocSynchronizer.synchronizeDocument(src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, true);
        assertEquals(1, first.shiftCount);
        assertEquals(1, first.sessionCount);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM OperatorSession WHERE SessionId = 9 AND ShiftId = 17"));
        assertNotNull(TableInfo.getLastUpdate(src, "OperatorSession", false));

        // nothing changed since the stored marks: nothing is copied again
        ClearingCounters second = DocSynchronizer.synchronizeDocument(src, dst, ids.createNullIdentifier(), ids.createIntIdentifier(1),
                ids, false, false, false, false, true);
        assertEquals(0, second.shiftCount + second.sessionCount);

        // a parked session note is applied once its shift exists on the target, then dropped
        DbConnectionFactory.execute(dst, "DELETE FROM OperatorSession", "", false);
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("v", "5;17:1;9"));
        NamedQueryParams.execute(src, "INSERT INTO LastUpdateNotes (UpdateName, UpdateValue) VALUES ('SessionOffline', :v)", p, "", false);
        DocSynchronizer.synchronizeLastUpdateNotes(src, dst, ids, false);
        assertEquals(1, count(dst, "SELECT COUNT(*) AS N FROM OperatorSession WHERE SessionId = 9"));
        assertEquals(0, count(src, "SELECT COUNT(*) AS N FROM LastUpdateNotes"));
    }
}
