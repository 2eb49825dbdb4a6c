package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pos72db.OperatorDao;
import pl.com.galnolix.pos72db.UnitNameDao;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.LoginAction;
import unnamed.LoginResult;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;

// The POS database controller as the factory makes it and the services use it: through DataAccess2.
class PosPremiumControllerTest {

    static IdentifierFactory ids;
    static DataAccess2 access;
    static Connection sql;

    static String url(String db) {
        return "jdbc:mssql-h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    static Connection schema(String db) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection(url(db), "sa", "pos");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 1)");
        return con;
    }

    static Config config(Path dir, String section, String db, String more) throws Exception {
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, (more + "[" + section + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url(db)
                + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        return ConfigLoader.load(ini.toString(), "Application", "UserConfig");
    }

    @BeforeAll
    static void open(@TempDir Path dir) throws Exception {
        sql = schema("ppc");
        // the program hands its identifier factory to the POS-database DAOs at start-up
        ids = IdentifierFactories.create();
        PremiumRegistry.setDialect(ids);
        UnitNameDao.setContext(ids);
        OperatorDao.setContext(ids);
        access = PosPremiumControllerFactory.create(config(dir, "LocalDatabase", "ppc", ""), false, "POS1", new Callback());
    }

    static DataMap operator(String name) {
        DataMap op = new DataMap();
        op.put("OperatorId", ids.createNullIdentifier());
        op.put("RoleKey", "");
        op.put("Name", name);
        op.put("FamilyName", "Nowak");
        op.put("Description", "");
        op.put("CashierNumber", Integer.valueOf(7));
        op.put("IdCardCode", "");
        op.put("PosId", access.getStation());
        op.put("IsDeleted", Boolean.FALSE);
        return op;
    }

    @Test
    void writesAndReadsAUnitThroughDataAccess2() throws Exception {
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        unit.put("IsDeleted", Boolean.FALSE);
        DataRecord saved = access.saveUnit(unit);
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        assertEquals(1, ids.getIntValue(access.getStation()));
    }

    @Test
    void registersThePosAndRefusesAStationOfTypeTwo() throws Exception {
        access.selectPos("", "KASA2", 2);
        assertEquals(2, access.getPosNumber());
        sql.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('ADMIN', 9, 1, 2)");
        assertThrows(DatabaseException.class, () -> access.selectPos("", "ADMIN", 9));
        access.selectPos("", "POS1", 1);
    }

    @Test
    void startsTheUpdateThreadOutsideLocalSyncMode() throws Exception {
        access.startSyncThreads(null, null);
        access.runFirstSynchronization(new Callback());
        // without a local database there is no full synchronization and the clocks agree
        assertFalse(access.runFullSynchronization(new Callback()));
        assertTrue(access.isClockInSync());
    }

    @Test
    void logsInTheCashierAndClosesTheShift() throws Exception {
        ProductRef2 op = access.writeOperator(operator("Anna")).getRef("OperatorId");
        DataRecord shift = access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        assertTrue(shift.hasValue("ShiftId"));
        assertEquals(Integer.valueOf(3), access.closeShiftWithDocument(op, false, null).getInteger("ShiftStatus"));
    }

    @Test
    void logsAWorkEventOncePerDayAndKind() throws Exception {
        ProductRef2 op = ids.createIntIdentifier(42);
        FlagPair start = (FlagPair) access.recordOperatorWorkTime(op, false);
        assertTrue(start.isLogged());
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, false)).isRefused());
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, true)).isLogged());
    }
}
