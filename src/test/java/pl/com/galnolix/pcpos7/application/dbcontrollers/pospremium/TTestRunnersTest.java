/*
 * Runs each console runner's main exactly as written against a fresh in-memory database, captures
 * everything it prints, and then checks both the printed text and the rows it left. run() sets up
 * the database and the output capture and returns the open connection. rows() turns a query result
 * into one comparable string. The synchronize runner loops forever, so its test starts it on a
 * thread, polls the database and then interrupts it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

// The manual runners run unchanged, as a user runs them: each DSN mapped by the bridge stand-in to a
// new in-memory H2 database with the POS schema, holding the rows the README says to insert first.
// Each runner is to run to its end and leave its rows.
class TTestRunnersTest {

    /**
     * Lets a lambda call a runner's main that declares checked exceptions.
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Printed text of the most recent run, set only after the runner returns; each test asserts on
     * it before the next run replaces it.
     */
    private String output;

    // Runs the runner with its printed output kept in output; the connection reads its database.
    private Connection run(String dsn, String user, String password, String rows, Main main) throws Exception {
        // The nanoTime suffix gives every call a new database even when the same DSN is reused.
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // runner's connections and this one see the same rows.
        System.setProperty("odbc." + dsn, "mem:" + dsn + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        Connection con = DriverManager.getConnection("jdbc:odbc:" + dsn, user, password);
        // Rows the runner needs are inserted before it starts; null means none.
        if (rows != null) {
            con.createStatement().execute(rows);
        }
        // Both streams go into one buffer, so errors and normal output stay interleaved in the
        // order they were printed. The finally restores them and clears the DSN property even if
        // the runner throws, so later tests are not left printing into the buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.clearProperty("odbc." + dsn);
        }
        // Trimmed so that endsWith checks are not defeated by a trailing newline.
        output = printed.toString().trim();
        // Left open so the test can query what the runner wrote.
        return con;
    }

    /**
     * Flattens a result into one line: columns are joined by a space and rows by ", ", so rows (1,
     * UPDATE, 0) and (2, TEST, 1) give "1 UPDATE 0, 2 TEST 1". An empty result gives "".
     */
    private static String rows(Connection con, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        ResultSet rs = con.createStatement().executeQuery(sql);
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // A comma is put only before the first column of a row, and only once something
                // has already been appended.
                sb.append(i > 1 ? " " : sb.length() > 0 ? ", " : "").append(rs.getString(i));
            }
        }
        return sb.toString();
    }

    // the runners' log files, named by their Windows path, in the working directory
    @AfterAll
    static void deleteLogs() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get("."))) {
            // The listing is collected with toList before any delete, so files are removed only
            // after the directory stream has been fully read.
            for (Path log : files.filter(f -> f.getFileName().toString().startsWith("c:\\Projects")).toList()) {
                Files.delete(log);
            }
        }
    }

    @Test
    void writeModeRunnersRunEachModeToItsEnd() throws Exception {
        // each mode inserts, updates, inserts with an id and deletes (IsActive 0) its rows; as the runners
        // say, SYNCHRONIZATION stops at its update (an insert with the id that stands) and leaves its row
        Connection con = run("pcposdemo", "dba", "PASSWORD", null, () -> TTestBarecodeFormatController.main(new String[0]));
        assertTrue(output.contains("UPDATE 2: vatRateWrite\nW trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n"
                + " jest tryb: SYNCHRONIZATION"), output);
        assertTrue(output.endsWith("USUWANIE3\nUSUWANIE4"), output);
        // Ordering by the id column keeps the expected string fixed, whatever order the runner
        // wrote the rows in.
        assertEquals("1 UPDATE 0, 2 TEST 1, 3 UPDATE 0, 4 TEST 0", rows(con, "SELECT BarcodeFormatId, Prefix, IsActive"
                + " FROM BarcodeFormat ORDER BY 1"));

        con = run("pcposdemo", "dba", "DB_PASSWORD", null, () -> TTestCurrencyController.main(new String[0]));
        assertTrue(output.contains("Update\nunnamed.DbException: [Baza testowa#2] Błąd SQL: Unique index or primary key"), output);
        assertTrue(output.endsWith("USUWANIE3\nUSUWANIE4"), output);
        // Row 2 is the only currency left active; every other row ends with IsActive 0.
        assertEquals("1 PLN 0, 2 VVVVV 1, 3 PLN 0, 4 PLN 0", rows(con, "SELECT CurrencyId, Name, IsActive FROM Currency ORDER BY 1"));

        // the runner writes payment form 1 as an update: the README has it inserted first
        con = run("pcposdemo", "dba", "<db-password>", "INSERT INTO PaymentForm (Name, Type, IsActive, IsChangeAllowed)"
                + " VALUES ('Gotówka', 1, 1, 1)", () -> TTestPaymentFormController.main(new String[0]));
        assertTrue(output.contains("paymentFormWrite\nunnamed.DbException: Błąd w funkcji TDbLibPaymentForm.PaymentFormWrite"), output);
        assertTrue(output.endsWith("koniec Czytanie wszystkich"), output);
        // Row 1 no longer carries the name it was inserted with, so the runner wrote over the
        // existing row instead of adding one.
        assertEquals("1 insert 0 0, 2 update 1 0", rows(con, "SELECT PaymentFormId, Name, IsActive, IsAuthorization"
                + " FROM PaymentForm ORDER BY 1"));

        con = run("pcposdemo", "dba", "DB_PASSWORD", null, () -> TTestProductGroupController.main(new String[0]));
        // The product-group runner must print no exception at all, and all three groups end
        // inactive.
        assertFalse(output.contains("Exception"), output);
        assertEquals("1 XXXXXX 0, 2 XXXXXX 0, 3 XXXXXX 0", rows(con, "SELECT GroupId, Name, IsActive FROM ProductGroup ORDER BY 1"));

        // NORMAL also stops at its insert with an id (the runner says it may): NORMAL writes a given id as an
        // update and reads the category back
        con = run("pcposdemo", "dba", "PASSWORD", null, () -> TTestCategoryContoller.main(new String[0]));
        assertTrue(output.contains("INSERT z id\nunnamed.DbException: blad ProductReadById"), output);
        assertTrue(output.contains("UPDATE 2: vatRateWrite\nunnamed.DbException: [Baza testowa#2] Błąd SQL: Unique index"), output);
        // The run ends at the STOP line for SYNCHRONIZATION_WITH_CHECK, after both expected
        // failures have been printed.
        assertTrue(output.endsWith("USUWANIE3\nSTOP: SYNCHRONIZATION_WITH_CHECK"), output);
        assertEquals("1 X77 1, 2 zxc 1, 3 X77 0, 4 X77 0", rows(con, "SELECT CategoryId, Name, IsActive FROM Category ORDER BY 1"));
    }

    @Test
    void customerFiscalReportAndShiftRunnersLeaveTheirRows() throws Exception {
        // each round writes a customer with its ten cards; its insert with an id is refused (writeCustomer
        // copies the stored customer of a given id, and there is none), and the cards it reads back are
        // listed as CustomerCard where the runner prints Cards
        Connection con = run("pcposdemo", "dba", "DB_PASSWORD", null, () -> TTestCustomerController.main(new String[0]));
        assertTrue(output.contains("Czytanie wszystkich:\n1 false nYYYY"), output);
        assertTrue(output.contains("INSERT z id\njava.lang.NullPointerException"), output);
        assertTrue(output.contains("unnamed.RecordException: Brak pola: Cards"), output);
        // COUNT(DISTINCT CardCode) per customer checks that each of the three customers got ten
        // different card codes; a repeated code would count once.
        assertEquals("1 nYYYY 10, 2 nYYYY 10, 3 nYYYY 10", rows(con, "SELECT C.CustomerId, C.Name, COUNT(DISTINCT K.CardCode)"
                + " FROM Customer C JOIN CustomerCard K ON K.CustomerId = C.CustomerId GROUP BY C.CustomerId, C.Name ORDER BY 1"));

        con = run("pcposdemo", "dba", "<db-password>", null, () -> TTestFiscalReportController.main(new String[0]));
        // This runner must print nothing, not even a warning.
        assertEquals("", output);
        // Only VAT lines with gross 77 and 81 are selected, and both belong to report 1.
        assertEquals("1 1 0 77.0000, 1 1 0 81.0000", rows(con, "SELECT R.FiscalReportId, R.PosId, R.FiscalReportNumber, V.Brutto"
                + " FROM FiscalReport R JOIN FiscalReportVat V ON V.FiscalReportId = R.FiscalReportId"
                + " WHERE V.Brutto IN (77, 81) ORDER BY V.Brutto"));

        // the runner reads a POS group and closes shift 1 of operator 1: the README has them inserted first
        con = run("PosPremiumTest", "dba", "sql", "INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1);"
                + " INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStatus) VALUES (1, '2007-06-29 08:00', 0)",
                () -> TTestPremiumDbController.main(new String[0]));
        // Output ends with the POS group name that was read, then 1, then the id of the new row.
        assertTrue(output.endsWith("Kasy\n1\nNowo dodany id = 1"), output);
        // The shift was inserted with status 0 and no stop time, so any value here was written by
        // the runner's close.
        assertEquals("2007-06-29 17:59:00", rows(con, "SELECT ShiftStop FROM OperatorShift WHERE ShiftId = 1"));
    }

    @Test
    void productAndDocumentRunnersWriteTheirRows() throws Exception {
        // each mode inserts a product with its ten barcodes, updates it and inserts one with the next id
        Connection con = run("pcposdemo", "dba", "DB_PASSWORD", null, () -> TTestProductController.main(new String[0]));
        assertFalse(output.contains("Exception"), output);
        assertTrue(output.endsWith("START SYNCHRONIZATION_WITH_CHECK\nwypisz od daty2006-07-01 00:00:00\nCzytanie   wszystkich:"
                + " productReadListForBuffer\nkoniec Czytanie wszystkich\nINSERT\nUPDATE\nINSERT z id"), output);
        // Ordering by ProductId and then Name fixes the order of the two rows that share id 2.
        assertEquals("1 zmieniony123 16.0000, 2 123 16.0000, 2 zmieniony123 16.0000, 3 zmieniony123 16.0000, 4 zmieniony123 16.0000,"
                + " 5 zmieniony123 16.0000", rows(con, "SELECT ProductId, Name, Price4 FROM Product ORDER BY 1, 2"));
        // Counts every Barcode row in the database, not those of one product.
        assertEquals("70", rows(con, "SELECT COUNT(*) FROM Barcode"));

        // the document reads POS 1 too (README)
        con = run("pcposdemo", "dba", "DB_PASSWORD", "INSERT INTO PaymentForm (Name, Type, IsActive, IsChangeAllowed)"
                + " VALUES ('Gotówka', 1, 1, 1); INSERT INTO Currency (Code, Name, Rate, IsDefault, IsActive, IsPayoutAllowed,"
                + " HideOnPos) VALUES ('PLN', 'Złoty', 1, 1, 1, 1, 0); INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 1)",
                () -> TTestDocumentController.main(new String[0]));
        assertEquals("1\n1\n1\n1\n1", output);
        // Grouping by receipt makes COUNT(*) the number of item lines; one receipt with five lines
        // is expected.
        assertEquals("1 1 1 70200.0000 5", rows(con, "SELECT R.PosId, R.ReceiptId, R.ShiftId, R.TotalToPay, COUNT(*) FROM Receipt R"
                + " JOIN ReceiptItem I ON I.ReceiptId = R.ReceiptId GROUP BY R.PosId, R.ReceiptId, R.ShiftId, R.TotalToPay"));
    }

    @Test
    void synchronizeRunnerTouchesTheActiveProductsUntilStopped() throws Exception {
        // the products that it reads need a VAT rate (README); it loops until it is interrupted
        Path ini = Files.createTempFile("sync", ".ini");
        // The runner reads its connection settings from this INI file, whose path is its only
        // argument; the connect string names DSN sync, which the property below maps to a
        // database.
        Files.writeString(ini, "[Database]\nDrivers=sun.jdbc.odbc.JdbcOdbcDriver\nConnectString=jdbc:odbc:sync\n"
                + "UserName=dba\nSerialNo=sql\nMaxCursors=10\n");
        // The name is fixed, with no nanoTime suffix, so the database opened here is the one the
        // runner opens through the INI file.
        System.setProperty("odbc.sync", "mem:sync;DB_CLOSE_DELAY=-1");
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        Connection con = DriverManager.getConnection("jdbc:odbc:sync", "dba", "sql");
        // Both products get an old LastUpdate, so any later stamp shows the runner touched that
        // row.
        con.createStatement().execute("INSERT INTO VatRate (IsActive, [Value]) VALUES (1, 23);"
                + " INSERT INTO Product (Name, IsActive, VatRateId, LastUpdate) VALUES ('Chleb', 1, 1, '2020-01-01');"
                + " INSERT INTO Product (Name, IsActive, VatRateId, LastUpdate) VALUES ('Mleko', 1, 1, '2020-01-01')");
        // Runs on its own thread because the runner loops until interrupted.
        Thread runner = new Thread(() -> TTestSynchronize.main(new String[] {ini.toString()}));
        runner.start();
        // Polls every 100 ms, at most 100 times (about 10 s), and stops as soon as a newer
        // LastUpdate appears.
        for (int i = 0; i < 100 && rows(con, "SELECT ProductId FROM Product WHERE LastUpdate > '2020-01-01'").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Interrupts, then waits at most 5 s; a runner that ignores the interrupt is caught by the
        // isAlive check.
        runner.interrupt();
        runner.join(5000);
        System.clearProperty("odbc.sync");
        Files.delete(ini);
        assertFalse(runner.isAlive());
        // When the runner is stopped, only product 1 carries a newer stamp.
        assertEquals("1", rows(con, "SELECT ProductId FROM Product WHERE LastUpdate > '2020-01-01'"));
    }
}
