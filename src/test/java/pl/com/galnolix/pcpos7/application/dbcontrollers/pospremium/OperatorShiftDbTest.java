/*
 * Tests operator shifts in the POS database: opening a shift, building its clearing report from
 * receipts seeded by SQL, and listing shifts per operator. Each test calls open with its own
 * database name. open sets the shared con and ids fields and registers the dialect, both with
 * PremiumRegistry and as the id mapper of CashierClearingStore. The seeded receipts are tied to a
 * shift through the first element of the shift's pair identifier. The report's counters and
 * per-currency, per-payment-form totals are then checked against hand-worked sums.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.CashierClearingStore;

import unnamed.Callback;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;

class OperatorShiftDbTest {

    /**
     * Set by open for the current test and used for raw inserts and the final close; JUnit creates
     * a new instance for each test method, so no test sees another's connection.
     */
    private Connection con;
    /**
     * The dialect also registered with PremiumRegistry and CashierClearingStore, kept so the tests
     * can build and unpack identifiers with it.
     */
    private IdentifierFactory ids;

    // A new POS database; the program registers the clearing store's id mapper at start-up, and the
    // part clearings read through it.
    private DbConnection3 open(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // Registration has to come before the session is created and before any shift call,
        // because the shift and clearing code take the dialect from these registries.
        PremiumRegistry.setDialect(IdentifierFactories.create());
        ids = PremiumRegistry.getDialect();
        CashierClearingStore.setIdMapper(ids);
        return DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
    }

    @Test
    void opensShiftAndBuildsItsClearingReport() throws Exception {
        DbConnection3 s = open("shiftClearing");

        // Opens a shift for operator id 5, the same OperatorId the seeded receipts carry.
        DataRecord shift = OperatorShiftDb.openNewShift(s, ids.createIntIdentifier(5), "Anna", 0, false);
        ProductRef2 pair = shift.getRef("ShiftId");
        // ShiftId is a pair identifier; its first integer is the value stored in Receipt.ShiftId.
        int shiftId = ids.getIntArrayValue(pair)[0];

        Statement st = con.createStatement();
        // PLN becomes currency 1 and the default; the cash form becomes payment form 1 with Type
        // 0. The receipt rows below refer to these ids.
        st.executeUpdate("INSERT INTO Currency (Name, IsDefault, IsActive) VALUES ('PLN', 1, 1)");
        st.executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 0, 1)");
        // a cash receipt of 12.50 and a pay-in of 100 in this shift
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, ExtType, IsActive, ShiftId, OperatorId, TotalToPay,"
                + " TotalDiscount, ValueDiscount, DepositSold, DepositReturned, TotalBill, TotalPrePaid, LastUpdate)"
                + " VALUES (1, 1, 0, 1, " + shiftId + ", 5, 12.50, 0, 0, 0, 0, 0, 0, getdate())");
        st.executeUpdate("INSERT INTO ReceiptCurrency (ReceiptId, PosId, CurrencyId, Total, TotalInCurrency)"
                + " VALUES (1, 1, 1, 12.50, 12.50)");
        st.executeUpdate("INSERT INTO ReceiptPayment (ReceiptId, PosId, CurrencyId, PaymentFormId, ValueInCurrency,"
                + " ChangeInCurrency, Description) VALUES (1, 1, 1, 1, 20.00, 7.50, 'gotowka')");
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, ExtType, IsActive, ShiftId, OperatorId, TotalToPay,"
                + " TotalDiscount, ValueDiscount, DepositSold, DepositReturned, TotalBill, TotalPrePaid, LastUpdate)"
                + " VALUES (1, 3, 0, 1, " + shiftId + ", 5, 100, 0, 0, 0, 0, 0, 0, getdate())");
        st.executeUpdate("INSERT INTO ReceiptCurrency (ReceiptId, PosId, CurrencyId, Total, TotalInCurrency)"
                + " VALUES (2, 1, 1, 100, 100)");
        st.executeUpdate("INSERT INTO ReceiptPayment (ReceiptId, PosId, CurrencyId, PaymentFormId, ValueInCurrency,"
                + " ChangeInCurrency, Description) VALUES (2, 1, 1, 1, 100, 0, 'gotowka')");

        DataRecord report = OperatorShiftDb.buildShiftClearingReport(s, pair, null, new Callback());
        // Only the Type 1 receipt counts as a receipt; the Type 3 pay-in shows up instead in
        // TotalCashIn as 100.
        assertEquals(Integer.valueOf(1), report.getInteger("TotalReceiptCount"));
        assertEquals(Integer.valueOf(1), report.getInteger("ReceiptWithCashCount"));
        assertEquals(0, new BigDecimal("100").compareTo(report.getDecimal("TotalCashIn")));
        // both documents merge into the one cash form of PLN: 12.50 sold (20 paid, 7.50 change) and 100 paid in
        DataRecord cash = (DataRecord) ((DataRecord) report.getList("CurrencyInfo").get(0)).getList("PaymentForms").get(0);
        // Total is 12.50 + 100 = 112.50, where 12.50 is the cash paid net of change (20.00 −
        // 7.50); Counter 2 counts both documents.
        assertEquals(0, new BigDecimal("112.50").compareTo(cash.getDecimal("Total")));
        assertEquals(0, new BigDecimal("12.50").compareTo(cash.getDecimal("Sales")));
        assertEquals(0, new BigDecimal("100").compareTo(cash.getDecimal("PaymentIn")));
        assertEquals(Integer.valueOf(2), cash.getInt("Counter"));
        con.close();
    }

    @Test
    void countsTheReceiptsPaidInAForeignCurrency() throws Exception {
        DbConnection3 s = open("shiftForeignCurrency");

        DataRecord shift = OperatorShiftDb.openNewShift(s, ids.createIntIdentifier(5), "Anna", 0, false);
        ProductRef2 pair = shift.getRef("ShiftId");
        int shiftId = ids.getIntArrayValue(pair)[0];

        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Currency (Name, IsDefault, IsActive) VALUES ('PLN', 1, 1)");
        // EUR gets currency id 2 and is not the default, which is what the receipt below uses.
        st.executeUpdate("INSERT INTO Currency (Name, IsDefault, IsActive) VALUES ('EUR', 0, 1)");
        st.executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 0, 1)");
        // a receipt of 40 paid in cash, in euro
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, ExtType, IsActive, ShiftId, OperatorId, TotalToPay,"
                + " TotalDiscount, ValueDiscount, DepositSold, DepositReturned, TotalBill, TotalPrePaid, LastUpdate)"
                + " VALUES (1, 1, 0, 1, " + shiftId + ", 5, 40, 0, 0, 0, 0, 0, 0, getdate())");
        // The receipt is worth 40 in the base currency but was paid as 10 in euro, so Total and
        // TotalInCurrency differ.
        st.executeUpdate("INSERT INTO ReceiptCurrency (ReceiptId, PosId, CurrencyId, Total, TotalInCurrency)"
                + " VALUES (1, 1, 2, 40, 10)");
        st.executeUpdate("INSERT INTO ReceiptPayment (ReceiptId, PosId, CurrencyId, PaymentFormId, ValueInCurrency,"
                + " ChangeInCurrency, Description) VALUES (1, 1, 2, 1, 10, 0, 'gotowka')");

        DataRecord report = OperatorShiftDb.buildShiftClearingReport(s, pair, null, new Callback());
        assertEquals(Integer.valueOf(1), report.getInteger("TotalReceiptCount"));
        // The payment is cash, so the other-payment-form counter stays at 0 while the
        // non-default-currency counter becomes 1.
        assertEquals(Integer.valueOf(0), report.getInteger("ReceiptWithOtherPaymentFormCount"));
        assertEquals(Integer.valueOf(1), report.getInteger("ReceiptWithNonDefaultCurrencyCount"));
        con.close();
    }

    @Test
    void listsTheShiftsOfTheOperatorAsked() throws Exception {
        DbConnection3 s = open("shiftList");

        Statement st = con.createStatement();
        // two closed shifts: operator 3's and operator 5's
        st.executeUpdate("INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, LastUpdate)"
                + " VALUES (3, DATEADD(HOUR, -8, getdate()), DATEADD(HOUR, -4, getdate()), 1, 0, getdate())");
        st.executeUpdate("INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, LastUpdate)"
                + " VALUES (5, DATEADD(HOUR, -4, getdate()), DATEADD(HOUR, -1, getdate()), 1, 0, getdate())");

        // With no start or end given, only the operator filter applies, so only operator 5's shift
        // should come back.
        RecordCursor shifts = OperatorShiftDb.queryShifts(s, null, null, ids.createIntIdentifier(5), ids, false);
        assertTrue(shifts.next());
        assertEquals(5, ids.toInt(shifts.getRecord().getRef("OperatorId")));
        // Operator 3's earlier shift is left out, so the cursor holds exactly one row.
        assertFalse(shifts.next());
        con.close();
    }
}
