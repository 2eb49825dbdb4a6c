package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// Cashiers, a saved and listed partial pickup, a shift settlement and the failure paths, each on its own task thread.
class CashDeskServiceTest {

    @Test
    void cashiersPickupsSettlementAndFailures() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:cashdesk", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().execute("INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive) VALUES ('Jan', 'Kowalski', 'jk', 1)");
        DbConnection pool = DbConnectionFactory.create(con, 5, "cashdesk", 1000, IdentifierFactories.create());
        List<String> closed = new ArrayList<String>();
        DbAction action = new DbAction() {
        };

        // The PosAdmin source, its reads and writes done on the H2 tables.
        PosAdminDataSource source = (PosAdminDataSource) Proxy.newProxyInstance(PosAdminDataSource.class.getClassLoader(),
                new Class<?>[] {PosAdminDataSource.class}, (proxy, method, args) -> {
                    DbConnection3 s = pool.openSession();
                    switch (method.getName()) {
                    case "readOperators":
                        return DbConnectionFactory.query(s, "SELECT OperatorId, LoginName AS Name FROM Operator", null, null, false);
                    case "readOperator":
                        return DbConnectionFactory.querySingle(s, "SELECT * FROM Operator WHERE OperatorId = ?",
                                DbConnectionFactory.singleParams(args[0]), null, false);
                    case "saveCashierClearing":
                    case "saveShiftClearing": {
                        DataRecord doc = (DataRecord) (args[0]);
                        ArrayList<QueryParam2> p = DbConnectionFactory.newParams();
                        p.add(DbConnectionFactory.param(1, doc.getRef("OperatorId")));
                        p.add(DbConnectionFactory.param(2, doc.getAmount("TotalCashOut")));
                        p.add(DbConnectionFactory.param(3, Integer.valueOf(method.getName().equals("saveShiftClearing") ? 1 : 2)));
                        int id = DbConnectionFactory.execute(s, "INSERT INTO CashierClearing (OperatorId, TotalCashOut, Type, OperationTime) VALUES (?, ?, ?, CURRENT_TIMESTAMP)", p, null, false);
                        return IdentifierFactories.create().createIntIdentifier(id);
                    }
                    case "readPartClearingDocs":
                        return RecordUtils.toList(toRows(DbConnectionFactory.query(s,
                                "SELECT CCId, TotalCashOut FROM CashierClearing WHERE Type = 2 AND OperatorId = ?",
                                DbConnectionFactory.singleParams(args[0]), null, false)));
                    case "readShiftClearingDoc":
                        return DbConnectionFactory.querySingle(s, "SELECT * FROM CashierClearing WHERE Type = 1 AND CCId = ?",
                                DbConnectionFactory.singleParams(args[0]), null, false);
                    case "createControllerAction":
                        return action;
                    case "close":
                        closed.add("closed");
                        return null;
                    default:
                        throw new DatabaseException("Brak po\u0142\u0105czenia: " + method.getName());
                    }
                });
        assertThrows(StorageException.class, () -> CashDeskService.createService("PosAdmin"));   // no source registered
        ConnectionSource.setOpener((dialect, config, section) -> source);
        DataService service = CashDeskService.createService("PosAdmin");

        ProductRef2 jan = IdentifierFactories.create().createIntIdentifier(1);
        assertEquals("Jan Kowalski", service.getCashier(jan).getName());
        assertEquals(1, service.getCashierDao().getEntries().length);
        assertTrue(service.getCashierDao().isReadOnly());

        DataMap pickup = new DataMap();
        pickup.put("OperatorId", jan);
        pickup.put("TotalCashOut", new java.math.BigDecimal("250.00"));
        ProductRef2 pickupId = service.savePartialPickupDocument(pickup);
        RecordList pickups = service.getCancelledPickupList(jan, DateUtils.now(), DateUtils.now());
        assertEquals(1, pickups.size());
        assertEquals(0, ((DataRecord) pickups.get(0)).getAmount("TotalCashOut").compareTo(AmountFactory.of(250)));

        ProductRef2 settlementId = service.saveShiftSettlement(new ShiftSettlement(pickup));
        assertTrue(IdentifierFactories.create().getIntValue(settlementId) > IdentifierFactories.create().getIntValue(pickupId));
        assertEquals(0, service.getShiftSettlement(settlementId).getRecord().getAmount("TotalCashOut").compareTo(AmountFactory.of(250)));
        assertSame(action, service.getReceiptEditor());

        // A failed task reaches the caller wrapped (StorageException) or as it is (DatabaseException); the status read gives null.
        StorageException wrapped = assertThrows(StorageException.class, () -> service.getClosedShifts(jan, DateUtils.now(), DateUtils.now()));
        assertTrue(wrapped.getCause().getMessage().contains("queryClearedShifts"));
        assertThrows(DatabaseException.class, () -> service.getClosedCursor());
        assertNull(service.getShiftStatus(jan));

        service.close();
        assertEquals(1, closed.size());
        ConnectionSource.setOpener(null);
        con.close();
    }

    private static List<DataRecord> toRows(RecordCursor c) {
        List<DataRecord> rows = new ArrayList<DataRecord>();
        while (c.next()) {
            rows.add(c.getRecord());
        }
        return rows;
    }
}
