/*
 * Tests storing barcode formats in the POS database through BarcodeFormatDbFactory. Writes are
 * checked in two modes: NORMAL, which creates a row for a null id and otherwise only updates, and
 * SYNCHRONIZATION_WITH_CHECK, which overwrites an existing row. Deletion is also covered, and it
 * only marks the row. The dialect must be registered in PremiumRegistry before the session is
 * used.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.SchemaLoader;

class BarcodeFormatDbFactoryTest {

    /**
     * Only the id and the name vary between calls; every other field is fixed, and the epoch
     * timestamps fill the required date columns.
     */
    private static DataMap format(ProductRef2 id, String name) {
        DataMap p = new DataMap();
        p.put("BarcodeFormatId", id);
        p.put("IsDeleted", false);
        p.put("Name", name);
        p.put("Prefix", "21");
        p.put("NumberLength", 5);
        p.put("PluGroupIdentifier", 2);
        p.put("PriceVerifier", true);
        p.put("WeighedInterpretation", 10);
        p.put("WeighedPrecision", 3);
        p.put("Creation", new java.sql.Timestamp(0));
        p.put("LastUpdate", new java.sql.Timestamp(0));
        return p;
    }

    @Test
    void writesReadsAndDeletesBarcodeFormats() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:barcodeFormats", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The identifier dialect is set before any factory call, because the factory methods take
        // no IdentifierFactory argument.
        PremiumRegistry.setDialect(IdentifierFactories.create());
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();

        // The null identifier makes NORMAL insert a new row, and the identity query is handed over
        // so that the generated key comes back in BarcodeFormatId.
        DataRecord saved = BarcodeFormatDbFactory.writeBarcodeFormat(format(RecordUtils.getNullIdentifier(), "waga"),
                s, "Select @@IDENTITY as LastId", CurrencyWriteMode.NORMAL, false, false);
        ProductRef2 id = saved.getRef("BarcodeFormatId");
        DataRecord read = BarcodeFormatDbFactory.readBarcodeFormatById(id, s, false);
        assertEquals("waga", read.getString("Name"));
        assertEquals(Integer.valueOf(5), read.getInteger("NumberLength"));
        assertTrue(read.getBoolean("PriceVerifier"));

        // NORMAL updates by id: an id with no row writes nothing
        ProductRef2 missing = IdentifierFactories.create().createIntIdentifier(999);
        BarcodeFormatDbFactory.writeBarcodeFormat(format(missing, "x"), s, "", CurrencyWriteMode.NORMAL, false, false);
        // The read throws DatabaseException because the update by id 999 created no row.
        assertThrows(DatabaseException.class, () -> BarcodeFormatDbFactory.readBarcodeFormatById(missing, s, false));
        // This mode replaces the name of the existing row, as the next read confirms.
        BarcodeFormatDbFactory.writeBarcodeFormat(format(id, "waga2"), s, "",
                CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK, true, false);
        assertEquals("waga2", BarcodeFormatDbFactory.readBarcodeFormatById(id, s, false).getString("Name"));

        // Deletion only flags the row: readAllBarcodeFormats no longer returns it, but a read by
        // id still finds it with IsDeleted true.
        BarcodeFormatDbFactory.deleteBarcodeFormatById(id, s, false);
        RecordCursor all = BarcodeFormatDbFactory.readAllBarcodeFormats(s);
        assertTrue(!all.hasNext());
        assertTrue(BarcodeFormatDbFactory.readBarcodeFormatById(id, s, false).getBoolean("IsDeleted"));
        con.close();
    }
}
