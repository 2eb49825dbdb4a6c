/*
 * Runs stock, lot and cashier-clearing library calls against a fresh in-memory H2 database for
 * each test. Each database is built from the pos72.sql schema plus the test's own rows. Every test
 * opens its database through open, which returns the DbConnection3 session that each library call
 * receives. All tests share one IdentifierFactory, which builds the identifiers passed in and is
 * also handed to the libraries. Results are checked through the library readers or by direct SQL
 * on the tables the calls write.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// Stock lock and unlock, lots (create, take from, clear) and a cashier clearing, on H2 with pos72.sql.
class StockLotClearingTest {

    /**
     * Shared by all tests and passed into the library calls, so the identifiers built here are
     * decoded by the same factory.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();

    /**
     * Each test passes its own name and so gets a separate in-memory database. The schema is
     * loaded before the extra statements run, so those statements can insert into its tables.
     */
    private DbConnection3 open(String name, String... sql) throws Exception {
        // Loads the bridging driver by name so that DriverManager can resolve the jdbc:mssql-h2
        // URL used next.
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        for (String s : sql) {
            con.createStatement().executeUpdate(s);
        }
        // The tests work through this session, not through the raw connection.
        return DbConnectionFactory.create(con, 10, name, 30, ids).openSession();
    }

    @Test
    void locksAndUnlocksStock() throws Exception {
        // Ten units of product 7 in store 1, none of them blocked.
        DbConnection3 db = open("stock", "INSERT INTO Product (ProductId, Name) VALUES (7, 'Kawa')",
                "INSERT INTO Stock (StoreId, ProductId, Quantity, Blocked, Reserved, Price) VALUES (1, 7, 10, 0, 0, 2.5)");
        // Locking 3 of the 10 succeeds, and getQuantity then reports 7, so it returns the quantity
        // left after locks.
        assertTrue(StockDbLib.lockQuantity(ids.createIntIdentifier(7), ids.createIntIdentifier(1), AmountFactory.of("3"),
                false, db, ids, "test", false, false));
        assertEquals(0, AmountFactory.of("7").compareTo(StockDbLib.getQuantity(ids.createIntIdentifier(7), ids.createIntIdentifier(1), db, ids, false)));
        // Only 7 are left, so a lock of 8 returns false instead of throwing.
        assertFalse(StockDbLib.lockQuantity(ids.createIntIdentifier(7), ids.createIntIdentifier(1), AmountFactory.of("8"),
                false, db, ids, "test", false, false));
        // Removing the 3 locked units brings Blocked back to zero while Quantity stays at 7, as
        // the checks below show.
        StockDbLib.removeLockedQuantity(ids.createIntIdentifier(7), ids.createIntIdentifier(1), AmountFactory.of("3"), false,
                db, ids, "test", false, false, true, false);
        DataRecord stock = StockDbLib.findStock(ids.createIntIdentifier(7), ids.createIntIdentifier(1), db, ids, false);
        assertEquals(0, AmountFactory.ZERO.compareTo(AmountFactory.of(stock.getValue("Blocked"))));
        assertEquals(0, AmountFactory.of("7").compareTo(AmountFactory.of(stock.getValue("Quantity"))));
    }

    @Test
    void createsTakesFromAndClearsLot() throws Exception {
        DbConnection3 db = open("lots");
        // Among these arguments, the 5 is the lot's quantity: after 2 are taken, Remaining reads
        // 3.
        DataRecord lot = LotQueries.getOrCreateLot(db, 1, null, AmountFactory.of("23"), AmountFactory.of("4"), DateUtils.now(),
                "L-1", AmountFactory.of("5"), "PZ/1", ids.createIntArrayIdentifier(new int[] {1, 9, 2}), true, false, false,
                ids, ids.createIntIdentifier(7), null, null, null);
        assertEquals("L-1", lot.getString("LotNr"));
        int lotId = lot.getInteger("LotId").intValue();
        // 5 minus 2 leaves 3 in LotStore.
        LotQueries.decreaseLotQuantity(ids.createIntIdentifier(lotId), AmountFactory.of("2"), true, ids, db, false);
        // Taking 4 from the 3 left throws, and Remaining still reads 3 afterwards, so the failed
        // decrease changes nothing.
        assertThrows(Exception.class, () -> LotQueries.decreaseLotQuantity(ids.createIntIdentifier(lotId),
                AmountFactory.of("4"), true, ids, db, false));
        // A single-row query is enough because this database holds only the one lot.
        assertEquals(0, new BigDecimal("3").compareTo(DbConnectionFactory.querySingle(db, "SELECT Remaining FROM LotStore",
                DbConnectionFactory.newParams(), null, false).getDecimal("Remaining")));
        // The clearing of 2 is stored as a Quantity of -2.
        LotQueries.addLotClear(db, ids.createIntIdentifier(lotId), ids.createIntArrayIdentifier(new int[] {1, 9, 2}),
                AmountFactory.of("2"), DateUtils.now(), ids, true, false);
        assertEquals(0, new BigDecimal("-2").compareTo(DbConnectionFactory.querySingle(db, "SELECT Quantity FROM LotClear WHERE LotId=" + lotId,
                DbConnectionFactory.newParams(), null, false).getDecimal("Quantity")));
    }

    @Test
    void savesAndReadsCashierClearing() throws Exception {
        DbConnection3 db = open("clearing");
        // Static setter, so it is called before the save and the reads that use it.
        CashierClearingStore.setIdMapper(ids);
        DataMap doc = new DataMap();
        // The shift identifier is built from 4 and 2, while the read below addresses the clearing
        // as {ccId, 2, 4}.
        doc.put("shiftid", ids.createIntArrayIdentifier(4, 2));
        doc.put("operatorid", ids.createIntIdentifier(3));
        doc.put("ShiftStart", new java.util.Date());
        doc.put("Total", new BigDecimal("150.00"));
        doc.put("TotalCashOut", new BigDecimal("100.00"));
        doc.put("TotalOtherOut", new BigDecimal("50.00"));
        DataMap cash = new DataMap();
        cash.put("PaymentFormId", ids.createIntIdentifier(1));
        cash.put("ValueInCurrency", new BigDecimal("100.00"));
        cash.put("value", new BigDecimal("100.00"));
        DataList forms = new DataList(ValueType.STRUCT);
        forms.add(cash);
        DataMap pln = new DataMap();
        pln.put("CurrencyId", ids.createIntIdentifier(1));
        pln.put("CurrencyRate", BigDecimal.ONE);
        pln.put("PaymentForms", forms);
        DataList currencies = new DataList(ValueType.STRUCT);
        currencies.add(pln);
        doc.put("CurrencyInfo", currencies);
        // The save returns an identifier, which the same factory turns back into an int.
        int ccId = ids.getIntValue(CashierClearingStore.saveCashierClearing(doc, db, "", false));
        DataRecord read = CashierClearingStore.readPartClearingDoc(ids.createIntArrayIdentifier(new int[] {ccId, 2, 4}), db, false);
        // The 150.00 that was saved reads back equal to 150, because compareTo ignores scale.
        assertEquals(0, new BigDecimal("150").compareTo(read.getDecimal("Total")));
        // One currency with one payment form gives exactly one CCPayment row.
        assertEquals(Integer.valueOf(1), DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM CCPayment",
                DbConnectionFactory.newParams(), null, false).getInteger("N"));
        // payment counters of the shift: its clearing rows and the payments of its sales and cash documents (a cancelled receipt, type 2, not)
        DbConnectionFactory.execute(db, "INSERT INTO Receipt (ReceiptId, PosId, Type, ShiftId) VALUES (1, 1, 1, 4), (2, 1, 2, 4)", DbConnectionFactory.newParams(), "", false);
        DbConnectionFactory.execute(db, "INSERT INTO ReceiptPayment (PosId, ReceiptId, PaymentFormId) VALUES (1, 1, 1), (1, 2, 1)", DbConnectionFactory.newParams(), "", false);
        // Worked count: the one CCPayment row plus the payment of receipt 1 gives 2, since receipt
        // 2 is left out.
        DataRecord counted = (DataRecord) CashierClearingStore.readPaymentCounters(ids.createIntArrayIdentifier(4, 2), ids, db, false)
                .getList("PaymentCounterInfo").get(0);
        assertEquals(2, counted.getInteger("Counter").intValue());
    }

    @Test
    void savesAShiftClearingWithItsCashInBaseCurrencyAndDiscounts() throws Exception {
        // Euro becomes currency 2 at rate 4.30, and it is the only currency with a RateLog row.
        DbConnection3 db = open("shiftClearing", "INSERT INTO Currency (Name, Code, Rate, IsActive) VALUES ('Zloty', 'PLN', 1, 1),"
                + " ('Euro', 'EUR', 4.30, 1)", "INSERT INTO RateLog (CurrencyId, Date, SellTableNumber) VALUES (2, getdate(), 'T-1')");
        CashierClearingStore.setIdMapper(ids);
        // This is also given the shared identifier factory before the save.
        CurrencyDbFactory.setConnection(ids);
        DataMap doc = new DataMap();
        doc.put("CashierId", ids.createIntIdentifier(3));
        doc.put("shiftId", ids.createIntArrayIdentifier(4, 3));
        doc.put("ShiftStart", new java.util.Date());
        doc.put("ShiftStop", new java.util.Date());
        doc.put("TotalDiscountReceipt", new BigDecimal("1.50"));
        doc.put("TotalDiscountInvoice", BigDecimal.ZERO);
        doc.put("totalValueDiscount", new BigDecimal("0.75"));
        // Every counter and amount the save takes is set, with zero wherever the test does not
        // care about the value.
        for (String count : new String[] {"BreakInSec", "TotalReceiptCount", "TotalCanceledReceiptCount", "TotalStornoCount",
                "TotalDrawerOpenCount", "ReceiptWithCashCount", "ReceiptWithCardCount", "ReceiptWithCouponCount"}) {
            doc.put(count, 0);
        }
        for (String amount : new String[] {"TotalCashOut", "TotalCanceledReceiptValue", "TotalStornoValue", "TotalDeposit",
                "TotalDepositReturned"}) {
            doc.put(amount, BigDecimal.ZERO);
        }
        DataList currencies = new DataList(ValueType.STRUCT);
        // 20 paid in in zloty and 10 in euro: 63 in zloty; a currency with nothing paid in adds nothing
        for (Object[] paid : new Object[][] {{1, "20"}, {2, "10"}, {2, "0"}}) {
            DataMap form = new DataMap();
            form.put("PaymentFormId", ids.createIntIdentifier(1));
            form.put("paymentin", new BigDecimal((String) paid[1]));
            for (String amount : new String[] {"Total", "TotalCashier", "paymentout", "PaymentOutToBank", "PaymentOutOnRefund",
                    "PaymentInOnOpen", "PaymentOutOnClose", "PaymentTotalCashBack", "PaymentTotalBonCard", "PaymentTotalBillNrb",
                    "PaymentTotalBillPaySafe", "PaymentTotalBill", "PaymentTotalBillEnergy", "PaymentTotalGiftCard", "PaymentTotalInvoiceVat"}) {
                form.put(amount, BigDecimal.ZERO);
                // Names starting with "Payment" get a matching count key. The others, including
                // the lowercase paymentout, all write 0 to the same Counter key.
                form.put(amount.startsWith("Payment") ? amount + "Count" : "Counter", 0);
            }
            // paymentin and paymentout are lowercase, so the loop above gives them no count key,
            // and these lines fill in that gap.
            for (String count : new String[] {"PaymentInCount", "PaymentOutCount"}) {
                form.put(count, 0);
            }
            DataList forms = new DataList(ValueType.STRUCT);
            forms.add(form);
            DataMap currency = new DataMap();
            currency.put("CurrencyId", ids.createIntIdentifier((Integer) paid[0]));
            // Only zloty, currency 1, is marked as the default.
            currency.put("IsDefault", Boolean.valueOf(paid[0].equals(1)));
            currency.put("PaymentForms", forms);
            currencies.add(currency);
        }
        doc.put("CurrencyInfo", currencies);
        CashierClearingStore.saveShiftClearing(db, doc, false, "", ids, false, true);
        // This database holds a single clearing, so one row is read back.
        DataRecord row = DbConnectionFactory.querySingle(db, "SELECT TotalCashIn, TotalDiscount, TotalValueDiscount FROM CashierClearing",
                DbConnectionFactory.newParams(), null, false);
        assertEquals(0, new BigDecimal("63").compareTo(row.getDecimal("TotalCashIn")));
        // amounts keep their grosze
        assertEquals(0, new BigDecimal("1.50").compareTo(row.getDecimal("TotalDiscount")));
        assertEquals(0, new BigDecimal("0.75").compareTo(row.getDecimal("TotalValueDiscount")));
        // the euro's one logged rate table goes with the clearing
        assertEquals("T-1", DbConnectionFactory.querySingle(db, "SELECT DISTINCT TableNumber FROM CCRateLog", DbConnectionFactory.newParams(),
                null, false).getString("TableNumber"));
    }
}
