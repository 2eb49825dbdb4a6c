package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pcpos7.application.main.ControlledOperations;

// Operators from the Operator table, a cashier found by card code, login state and a stored authorisation.
class CashierOperatorServiceTest {

    @Test
    void operatorsCardCodeLoginStateAndAuthorisation() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:cashiers", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().execute("INSERT INTO Operator (FirstName, FamilyName, IdCardCode, IsActive) VALUES ('Jan', 'Kowalski', 'K1', 1)");
        con.createStatement().execute("INSERT INTO Operator (FirstName, FamilyName, IdCardCode, IsActive) VALUES ('Anna', 'Nowak', 'K2', 1)");
        IdentifierFactory ids = IdentifierFactories.create();
        List<Object[]> logged = new ArrayList<Object[]>();

        DataAccess2 da = (DataAccess2) Proxy.newProxyInstance(DataAccess2.class.getClassLoader(),
                new Class<?>[] {DataAccess2.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "loadOperators": {
                        List<DataRecord> rows = new ArrayList<DataRecord>();
                        ResultSet rs = con.createStatement().executeQuery(
                                "SELECT OperatorId, FirstName, FamilyName, IdCardCode FROM Operator ORDER BY OperatorId");
                        while (rs.next()) {
                            DataMap m = new DataMap();
                            m.put("OperatorId", ids.createIntIdentifier(rs.getInt(1)));
                            m.put("FirstName", rs.getString(2));
                            m.put("FamilyName", rs.getString(3));
                            m.put("IdCardCode", rs.getString(4));
                            rows.add(m);
                        }
                        return RecordUtils.toCursor(rows);
                    }
                    case "isCashierLoggedIn": {
                        PreparedStatement ps = con.prepareStatement(
                                "SELECT COUNT(*) FROM OperatorSession WHERE OperatorId = ? AND Logoff IS NULL");
                        ps.setInt(1, ids.getIntValue((ProductRef2) args[0]));
                        ResultSet rs = ps.executeQuery();
                        rs.next();
                        return rs.getInt(1) > 0;
                    }
                    case "closeShiftWithDocument": {
                        DataMap form = new DataMap();
                        form.put("PaymentFormId", ids.createIntIdentifier(1));
                        form.put("Balance", new java.math.BigDecimal("150.00"));
                        DataList forms = new DataList(ValueType.STRUCT);
                        forms.add(form);
                        DataMap currency = new DataMap();
                        currency.put("CurrencyId", ids.createIntIdentifier(1));
                        currency.put("IsDefault", Boolean.TRUE);
                        currency.put("PaymentForms", forms);
                        DataList currencies = new DataList(ValueType.STRUCT);
                        currencies.add(currency);
                        DataMap shift = new DataMap();
                        shift.put("ShiftId", ids.createIntIdentifier(5));
                        shift.put("OperatorId", (ProductRef2) args[0]);
                        shift.put("TotalCashIn", new java.math.BigDecimal("100.00"));
                        shift.put("TotalReceiptCount", Integer.valueOf(3));
                        shift.put("CurrencyInfo", currencies);
                        return shift;
                    }
                    case "logOperation":
                        logged.add(args);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CashierOperatorService service = new CashierOperatorService(da, new AppContext(), executor);
        service.flushBuffers();

        Cashier anna = service.findCashierByCode("K2");
        assertEquals("Anna Nowak", anna.getName());
        assertThrows(ProductLookupException.class, () -> service.findCashierByCode("K9"));
        assertSame(service.findCashier(anna.getId()), service.readOperator(anna.getId()));
        assertEquals(2, service.getCashiers().size());

        assertFalse(service.isLoggedIn(anna));
        con.createStatement().execute("INSERT INTO OperatorSession (OperatorId, PosId, Logon) VALUES ("
                + ids.getIntValue(anna.getId()) + ", 1, CURRENT_TIMESTAMP)");
        assertTrue(service.isLoggedIn(anna));

        service.saveAuthorisation(ControlledOperations.breakOperation, anna.getId(), "pin");
        service.saveAuthorisation(new OperationRight("Unknown"), anna.getId(), "pin");
        assertEquals(1, logged.size());
        assertEquals(ControlledOperation.Break, logged.get(0)[0]);

        ShiftData closed = service.logOut(anna.getId(), true, new DataMap(), null, false);
        assertEquals(0, closed.getTotalCashIn().compareTo(AmountFactory.of(100)));
        assertEquals(3, closed.getTotalReceiptCount());
        assertSame(service.findCashier(anna.getId()), closed.getCashier());
        assertTrue(closed.getShiftCurrency(0).getCurrency().isDefault());
        assertEquals(0, closed.getShiftCurrency(0).getShiftPaymentForm(0).getBalance().compareTo(AmountFactory.of(150)));
        executor.shutdown();
        con.close();
    }
}
