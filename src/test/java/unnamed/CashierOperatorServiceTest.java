/*
 * Opens the POS database and controller as the application start does, then takes a cashier
 * through a login and a logout via CashierOperatorService. openPos is shared with
 * CashDeskServiceTest, which reuses the database it builds. The test writes an operator and a
 * default currency through the controller. It logs in with a login mode that asks for a new shift,
 * logs out with the currency amounts, and checks the closed shift's cashier and the single closing
 * receipt row. A second login whose mode aborts must throw.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;

// The cashier service over the POS controller as the start makes them: a cashier logged in with the caller's login mode and logged out with the shift's closing receipt.
class CashierOperatorServiceTest {

    // The POS database made from pos72.sql and its controller from the factory, as PosApplication.start opens them
    // (LotDataServiceTest.controller); [Database], which the cash-desk service reads, is the same database.
    static DataAccess2 openPos(Path dir, String db) throws Exception {
        // Privileges are initialised before the controller is built.
        PrivilegeController.initPrivileges();
        // The config text puts the same url into [Database], so the plain SQL in the tests reaches
        // the database the controller uses.
        DataAccess2 access = LotDataServiceTest.controller(dir, db, "DatabaseKind=pospremium\n[Database]\nDrivers=h2bridge.BridgeDriver\nConnectString="
                + LotDataServiceTest.url(db) + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n");
        // with both databases configured the POS synchronizes them; the start makes its threads before the services
        access.startSyncThreads(CacheMode.NONE, null);
        return access;
    }

    @Test
    void logsACashierInWithTheCallersModeAndOutWithTheClosingReceipt(@TempDir Path dir) throws Exception {
        DataAccess2 db = openPos(dir, "cashiers");
        IdentifierFactory ids = IdentifierFactories.create();
        DataMap anna = new DataMap();
        // Every operator field is filled from name/value pairs. The null identifier makes
        // writeOperator return the key that logIn and logOut use.
        for (Object[] f : new Object[][] {{"OperatorId", ids.createNullIdentifier()}, {"RoleKey", ""}, {"Name", "Anna"},
                {"FamilyName", "Nowak"}, {"Description", ""}, {"CashierNumber", 7}, {"Identifier", "anna"}, {"EncodedPassword", ""},
                {"PrepaidUserNew", ""}, {"PrepaidPasswordNew", ""}, {"PosId", db.getStation()}, {"IsDeleted", false}, {"IsOffline", false}}) {
            anna.put((String) f[0], f[1]);
        }
        ProductRef2 annaId = db.writeOperator(anna).getRef("OperatorId");
        DataMap pln = new DataMap();
        // A default currency with rate 1; only its key returned by writeCurrency is used
        // afterwards.
        for (Object[] f : new Object[][] {{"CurrencyId", ids.createNullIdentifier()}, {"Name", "PLN"}, {"Code", "PLN"}, {"ExternalId", ""},
                {"Rate", BigDecimal.ONE}, {"IsDefaultCurrency", true}, {"IsPayoutAllowed", true}, {"Creation", new java.util.Date()}}) {
            pln.put((String) f[0], f[1]);
        }
        DataMap amounts = new DataMap();
        // The logout amounts carry just the currency's key.
        amounts.put("CurrencyId", db.writeCurrency(pln).getRef("CurrencyId"));
        // The service gets a single-thread executor, shut down at the end so its thread does not
        // outlive the test.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The login-mode lambdas below ignore their arguments and always return a fixed
        // LoginResult.
        CashierOperatorService service = new CashierOperatorService(db, new AppContext(), executor);
        service.flushBuffers();

        // the caller's login mode decides: a new shift
        assertNotNull(service.logIn(annaId, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false));
        // Logging out returns the closed shift, whose cashier key is the operator's.
        ShiftData closed = service.logOut(annaId, true, amounts, null, false);
        assertEquals(ids.getIntValue(annaId), ids.getIntValue(closed.getCashier().getKey()));
        // the closed shift, with its closing receipt, read back for its settlement
        assertEquals(ids.getIntValue(annaId), ids.getIntValue(service.readShiftData(closed.getShiftId(), null).getCashier().getKey()));
        // Counts receipts of this operator whose DocNr starts with ZMKAS/; exactly one is
        // expected, the shift's closing receipt.
        ResultSet rs = DriverManager.getConnection(LotDataServiceTest.url("cashiers"), "sa", "pos").createStatement()
                .executeQuery("SELECT COUNT(*) FROM Receipt WHERE DocNr LIKE 'ZMKAS/%' AND OperatorId = " + ids.getIntValue(annaId));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        // a mode that aborts leaves the cashier out
        assertThrows(CashierLoginException.class,
                () -> service.logIn(annaId, (id, type, shifts) -> new LoginResult(LoginAction.AbortLogin, "Zmiana zamknięta"), null, false));
        executor.shutdown();
        db.close();
    }
}
