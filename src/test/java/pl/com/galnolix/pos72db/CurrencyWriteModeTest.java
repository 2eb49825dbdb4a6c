package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;

// Currency sync writes: SYNCHRONIZATION_WITH_CHECK inserts a missing id, REGENERATEDATABASE keeps a newer stored row.
class CurrencyWriteModeTest {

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

    private static String storedName(DbConnection3 db) {
        return DbConnectionFactory.querySingle(db, "SELECT Name FROM Currency WHERE CurrencyId = 5",
                DbConnectionFactory.newParams(), null, false).getString("Name");
    }

    @Test
    void syncInsertsAndRegenerationKeepsNewerRow() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:currencySync", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "currencySync", 30, ids).openSession();
        CurrencyDbFactory.setConnection(ids);

        CurrencyDbFactory.writeCurrency(currency(ids, "Euro", 1000L), db, "", CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        assertEquals("Euro", storedName(db));
        CurrencyDbFactory.writeCurrency(currency(ids, "Euro stare", 0L), db, "", CurrencyWriteMode.REGENERATEDATABASE, true, false);
        assertEquals("Euro", storedName(db));
        CurrencyDbFactory.writeCurrency(currency(ids, "Euro nowe", System.currentTimeMillis() + 86400000L), db, "",
                CurrencyWriteMode.REGENERATEDATABASE, true, false);
        assertEquals("Euro nowe", storedName(db));
    }
}
