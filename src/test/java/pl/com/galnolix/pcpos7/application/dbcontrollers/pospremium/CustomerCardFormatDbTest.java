/*
 * Writes a customer card format and a discount level into a fresh pos72 database, then reads each
 * back through its list method. Both writes use a null identifier in NORMAL mode, which creates
 * the row. The same IdentifierFactory is passed to every call.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.SchemaLoader;

class CustomerCardFormatDbTest {

    @Test
    void writesCardFormatsAndDiscountLevels() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:cardFormats", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();

        // Mask, Prefix and Discount are stored as strings; the prefix "29" is also the first two
        // characters of the mask.
        DataMap format = new DataMap();
        format.put("CustomerCardFormatId", RecordUtils.getNullIdentifier());
        format.put("Name", "Karta stalego klienta");
        format.put("Mask", "29XXXXXXXXXX");
        // The empty strings fill Code, Date and Control, which this case does not use.
        format.put("Code", "");
        format.put("Discount", "5");
        format.put("Prefix", "29");
        format.put("Date", "");
        format.put("CodeType", Integer.valueOf(1));
        format.put("Control", "");
        CustomerCardFormatDb.writeFormat(s, format, CurrencyWriteMode.NORMAL, false, ids);
        RecordCursor formats = CustomerCardFormatDb.readList(s, false, ids);
        // The database starts empty, so the first record listed is the format just written.
        assertTrue(formats.next());
        DataRecord read = formats.getRecord();
        assertEquals("29", read.getString("Prefix"));
        // A newly written format is listed as not deleted.
        assertFalse(read.getBoolean("IsDeleted"));

        DataMap level = new DataMap();
        level.put("DiscountLevelId", RecordUtils.getNullIdentifier());
        level.put("LevelNumber", Integer.valueOf(2));
        level.put("DiscountValue", new BigDecimal("7.5"));
        DiscountLevelDao.discountLevelWrite(s, level, CurrencyWriteMode.NORMAL, false, ids);
        RecordCursor levels = DiscountLevelDao.discountLevelReadListForBuffer(s, ids);
        assertTrue(levels.next());
        // The discount level keeps its fraction, 7.5; compareTo lets a different stored scale
        // still match.
        assertEquals(0, new BigDecimal("7.5").compareTo(levels.getRecord().getDecimal("DiscountValue")));
        con.close();
    }
}
