/*
 * Runs currency, rate-log and payment-form writes against a fresh in-memory POS schema in each
 * test, opened through DbConnectionFactory as a DbConnection3 session. The id factory must be
 * handed to CurrencyDbFactory or PaymentFormDao before their writes, because they convert
 * identifiers through it. Each test uses its own database name, which keeps their rows apart.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;

// Currency sync writes: SYNCHRONIZATION_WITH_CHECK inserts a missing id, REGENERATEDATABASE keeps a newer stored row;
// exchange-rate logs imported and written for receipts; a currency without external id and its rate logged today;
// an external payment form imported twice.
class CurrencyWriteModeTest {

    /**
     * Builds a currency row with fixed id 5, code EUR and external id E5. Only the name and
     * LastUpdate vary, and LastUpdate decides which write wins in REGENERATEDATABASE mode.
     */
    private static DataMap currency(IdentifierFactory ids, String name, long lastUpdate) {
        DataMap c = new DataMap();
        c.put("CurrencyId", ids.createIntIdentifier(5));
        c.put("Name", name);
        c.put("Rate", new BigDecimal("4.30"));
        c.put("IsDefaultCurrency", Boolean.FALSE);
        c.put("IsPayoutAllowed", Boolean.TRUE);
        c.put("Code", "EUR");
        c.put("ExternalId", "E5");
        c.put("Creation", new Date(0));
        c.put("LastUpdate", new Date(lastUpdate));
        return c;
    }

    /**
     * Reads back the name of currency 5 so the effect of each write can be seen.
     */
    private static String storedName(DbConnection3 db) {
        return DbConnectionFactory.querySingle(db, "SELECT Name FROM Currency WHERE CurrencyId = 5",
                DbConnectionFactory.newParams(), null, false).getString("Name");
    }

    @Test
    void syncInsertsAndRegenerationKeepsNewerRow() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        // Without DB_CLOSE_DELAY the database lives only while con is open, which it stays for the
        // whole test.
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:currencySync", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "currencySync", 30, ids).openSession();
        CurrencyDbFactory.setConnection(ids);

        // Currency 5 does not exist yet, so the checking sync inserts it with the given id.
        CurrencyDbFactory.writeCurrency(currency(ids, "Euro", 1000L), db, "", CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        assertEquals("Euro", storedName(db));
        // LastUpdate 0 is older than the stored 1000 ms, so regeneration leaves Euro in place.
        CurrencyDbFactory.writeCurrency(currency(ids, "Euro stare", 0L), db, "", CurrencyWriteMode.REGENERATEDATABASE, true, false);
        assertEquals("Euro", storedName(db));
        // A LastUpdate one day ahead is newer than the stored row, so this write replaces the
        // name.
        CurrencyDbFactory.writeCurrency(currency(ids, "Euro nowe", System.currentTimeMillis() + 86400000L), db, "",
                CurrencyWriteMode.REGENERATEDATABASE, true, false);
        assertEquals("Euro nowe", storedName(db));
        // read back as the controllers see it: IsDeleted from IsActive, Abbreviation repeating Code
        unnamed.DataRecord read = CurrencyDbFactory.readAllSince(ids, db, false, false, null).nextRecord();
        // Abbreviation repeats Code, an active row reads as not deleted, and the row is not
        // read-only.
        assertEquals("EUR", read.getString("Abbreviation"));
        assertEquals(Boolean.FALSE, read.getBoolean("IsDeleted"));
        assertEquals(Boolean.FALSE, read.getBoolean("IsReadOnly"));
    }

    @Test
    void importsRateLogsByExternalIdAndKeepsTheLatestDate() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:rateLog", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The currency gets local id 1 from the table and external id 77, which the rate logs
        // below refer to.
        con.createStatement().executeUpdate("INSERT INTO Currency (Name, Code, ExternalId) VALUES ('Euro', 'EUR', '77')");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "rateLog", 30, ids).openSession();
        // Days 1, 3 and 2 are written out of order, so the latest-date query must pick day 3
        // rather than the last insert.
        for (long day : new long[] {1, 3, 2}) {
            DataMap rate = new DataMap();
            // 77 here is the external id; the import maps it to the local id 1.
            rate.put("CurrencyId", 77);
            rate.put("Date", new Date(day * 86400000L));
            for (String r : new String[] {"PurchRate", "PurchSpread", "SellRate", "SellSpread", "SrcPurchRate", "SrcSellRate"}) {
                rate.put(r, new BigDecimal("4.30"));
            }
            rate.put("PurchTableNumber", "T1");
            rate.put("SellTableNumber", "T1");
            CurrencyDbFactory.importRateLog(rate, db, "", true);
        }
        // the external currency id is stored as the local one
        assertEquals(3, DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM RateLog WHERE CurrencyId = 1",
                DbConnectionFactory.newParams(), null, false).getInteger("N").intValue());
        // 3 × 86400000 ms is day 3, the latest of the three dates.
        assertEquals(3 * 86400000L, DbLibDocument.getLastRateLogDate(db, false).toDate().getTime());
        // One receipt rate log is written for receipt 9, as the count below checks.
        DbLibDocument.insertReceiptRateLog(db, false, 1, 9, 1, 0, new BigDecimal("4.30"), new Date(), "T1");
        assertEquals(1, DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ReceiptRateLog WHERE ReceiptId = 9",
                DbConnectionFactory.newParams(), null, false).getInteger("N").intValue());
    }

    @Test
    void writesACurrencyWithoutExternalIdAndReadsTheRateLoggedToday() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:currencyNew", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "currencyNew", 30, ids).openSession();
        CurrencyDbFactory.setConnection(ids);
        DataMap currency = currency(ids, "Euro", 0L);
        // A null identifier makes the write assign a new id, which comes back in the returned
        // record's CurrencyId.
        currency.put("CurrencyId", ids.createNullIdentifier());
        // The write must still succeed in NORMAL mode without any ExternalId.
        currency.remove("ExternalId");
        ProductRef2 id = CurrencyDbFactory.writeCurrency(currency, db, "", CurrencyWriteMode.NORMAL, false, false).getRef("CurrencyId");
        // a rate table logged a minute ago
        java.sql.PreparedStatement log = con.prepareStatement("INSERT INTO RateLog (CurrencyId, Date, SellTableNumber) VALUES (?, ?, 'T-dzis')");
        // The raw int value of the new id links the log row to the currency just written.
        log.setInt(1, ids.getIntValue(id));
        // One minute back keeps the logged time earlier than the moment of reading.
        log.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis() - 60000L));
        log.executeUpdate();
        DataRecord read = CurrencyDbFactory.readAllSince(ids, db, false, false, null).nextRecord();
        assertEquals("Euro", read.getString("Name"));
        // The currency record carries the table number of the rate logged today.
        assertEquals("T-dzis", read.getString("SellTableNumber"));
    }

    @Test
    void importsAPaymentFormAgainAndKeepsItsCardPaymentService() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:paymentFormImport", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "paymentFormImport", 30, ids).openSession();
        // The id mapper must be set before PaymentFormDao writes anything.
        PaymentFormDao.setIdMapper(ids);
        DataMap form = new DataMap();
        form.put("PaymentFormExtId", "PF-2");
        form.put("Name", "Karta");
        form.put("Type", 2);
        form.put("IsChangeAllowed", Boolean.FALSE);
        // The first import inserts the form under external id PF-2.
        PaymentFormDao.writeExternalPaymentForm(form, db, "", false);
        form.put("Name", "Karta platnicza");
        // The second import with the same external id PF-2 changes the stored name of that form.
        PaymentFormDao.writeExternalPaymentForm(form, db, "", false);
        DataRecord stored = DbConnectionFactory.querySingle(db, "SELECT Name, CardPaymentService FROM PaymentForm",
                DbConnectionFactory.newParams(), null, false);
        assertEquals("Karta platnicza", stored.getString("Name"));
        // CardPaymentService is expected as an empty string after the second import.
        assertEquals("", stored.getString("CardPaymentService"));
    }
}
