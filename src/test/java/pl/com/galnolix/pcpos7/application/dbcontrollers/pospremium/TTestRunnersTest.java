package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

// A manual runner run unchanged: its ODBC DSN mapped by the bridge stand-in to an in-memory H2 database.
class TTestRunnersTest {

    @Test
    void barcodeFormatRunnerWritesReadsAndDeletesInEachWriteMode() throws Exception {
        System.setProperty("odbc.pcposdemo", "mem:pcposdemo;DB_CLOSE_DELAY=-1");
        try {
            TTestBarecodeFormatController.main(new String[0]);
        } finally {
            for (String end : new String[] {"", ".lck"}) {
                Files.deleteIfExists(Paths.get("c:\\Projects\\PcPos7 Premium\\test_0.log" + end));
            }
        }
        Connection con = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "PASSWORD");
        System.clearProperty("odbc.pcposdemo");
        // the NORMAL round keeps its updated row 1 (its insert with a given id is refused); the last round deletes its rows 4 and 5
        ResultSet rs = con.createStatement().executeQuery("SELECT BarcodeFormatId, Prefix, IsActive FROM BarcodeFormat"
                + " WHERE BarcodeFormatId IN (1, 4, 5) ORDER BY BarcodeFormatId");
        for (String row : new String[] {"1 UPDATE 1", "4 UPDATE 0", "5 TEST 0"}) {
            rs.next();
            assertEquals(row, rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        }
    }
}
