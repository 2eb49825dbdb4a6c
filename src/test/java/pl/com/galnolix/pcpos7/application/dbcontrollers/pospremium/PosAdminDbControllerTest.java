/*
 * Tests PosAdminDbController, which opens its own database connection from an ini file. The test
 * seeds a POS, a receipt with its VAT line, and two shift receipts through a separate JDBC
 * connection to the same in-memory database. It then checks the controller's daily VAT summary and
 * its per-shift receipt line counts. The dialect and the ReceiptDao id converter must be
 * registered before the reads that depend on them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ConfigLoader;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.IdentifierFactories;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;

class PosAdminDbControllerTest {

    @Test
    void readsDailyVatSummaryForTheBackOffice(@TempDir Path dir) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
        // controller's own connection sees the rows inserted here.
        String url = "jdbc:mssql-h2:mem:posAdmin;DB_CLOSE_DELAY=-1";
        Connection con = DriverManager.getConnection(url, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Pos (Name, Number, IsActive, PosGroupId) VALUES ('Kasa 1', 7, 1, 1)");
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, IsActive, IsPending, PrinterStatus, OperationDate)"
                + " VALUES (1, 1, 1, 0, 1, '2026-03-02 10:00:00')");
        // The VAT line agrees with itself: 10.00 net + 2.30 tax = 12.30 gross at rate 23.
        st.executeUpdate("INSERT INTO ReceiptVat (PosId, ReceiptId, VatRate, Brutto, Netto, Vat) VALUES (1, 1, 23, 12.30, 10.00, 2.30)");
        File ini = dir.resolve("posadmin.ini").toFile();
        // The ini file points the controller at the same URL and driver class and sets up its
        // connection settings.
        Files.writeString(ini.toPath(), "[PosAdmin]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=\nMaxCursors=10\n");
        PremiumRegistry.setDialect(IdentifierFactories.create());

        PosAdminDbController admin = new PosAdminDbController(ConfigLoader.load(ini.getPath(), "LocalResources", "UserConfigPath"), "PosAdmin");
        // The range runs from the start of 2026-03-02 to 23:59 that day, so the receipt stamped
        // 10:00 falls inside it.
        RecordCursor vat = admin.readVatSummary(DateUtils.parse("yyyyMMdd", "20260302"),
                DateUtils.parse("yyyyMMddHHmm", "202603022359"), null);
        assertTrue(vat.next());
        DataRecord row = vat.getRecord();
        assertEquals(0, new BigDecimal("12.30").compareTo(row.getDecimal("Brutto")));
        // a day without receipts gives no rows
        assertTrue(!admin.readVatSummary(DateUtils.parse("yyyyMMdd", "20260303"), DateUtils.parse("yyyyMMddHHmm", "202603032359"), null).next());
        // the shift's receipts: item lines counted per receipt and return flag, storno lines and pending receipts left out
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, IsActive, IsPending, ShiftId, TotalDiscount) VALUES (1, 1, 1, 0, 4, 0), (1, 1, 1, 1, 4, 0)");
        // These rows go to receipts 2 and 3, the two inserted just above; receipt 3 is pending, so
        // its line must not be counted.
        st.executeUpdate("INSERT INTO ReceiptItem (PosId, ReceiptId, ProductType, IsReturn, IsStorno) VALUES (1, 2, 0, 0, 0), (1, 2, 0, 0, 0),"
                + " (1, 2, 0, 1, 0), (1, 2, 0, 0, 1), (1, 3, 0, 0, 0)");
        pl.com.galnolix.pos72db.ReceiptDao.setIdConverter(PremiumRegistry.getDialect()); // as PosApplication.handOnIds at start-up
        // this read takes the shift id as the first element of a pair id
        RecordCursor lines = admin.readShiftReceipts(IdentifierFactories.create().createIntArrayIdentifier(4, 0));
        // Expected rows in order: receipt 2's two plain lines give "2 0" and its one return line
        // gives "1 1"; the storno line appears in neither.
        for (String line : new String[] {"2 0", "1 1"}) {
            assertTrue(lines.next());
            assertEquals(line, lines.getRecord().getInteger("ReceiptItemsCount") + " " + lines.getRecord().getInteger("IsReturn"));
        }
        assertTrue(!lines.next());
        // The controller is closed before the seeding connection, which keeps the database alive
        // until the last close.
        admin.close();
        con.close();
    }
}
