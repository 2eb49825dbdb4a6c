/*
 * Starts the whole application from a generated ini file against in-memory H2 databases reached
 * through a bridge driver. It then checks what the start wires up: cashiers and privileges, the
 * shift monitor, station lists, document windows, printers and tax rates. The first test also
 * checks that close() releases every database session and stops the background threads. Helpers
 * build ini sections, seed a POS schema, count foreign sessions and wait for named threads. Both
 * tests rely on global state in AppSettings, AppContext2, PosApplication.instance and a static
 * closing flag, so the order of start, assertions and close matters.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.MainDbController;
import unnamed.AppContext;
import unnamed.AppContext2;
import unnamed.AuthorizationRequest;
import unnamed.BaseSummaryDialog;
import unnamed.ButtonFactory;
import unnamed.DataRecord;
import unnamed.DocumentWindow;
import unnamed.DocumentWindowFactory;
import unnamed.ReceiptContext;
import unnamed.IdentifierFactories;
import unnamed.OperatorListException;
import unnamed.SchemaLoader;
import unnamed.StandInFiscalPrinter;
import unnamed.Station;

// The program's start on in-memory pcm72 and POS databases, without a window.
class PosApplicationTest {

    /**
     * Builds one ini section naming the bridge driver and a connection URL. SerialNo is left empty
     * so a caller can fill it by text replacement, as the first test does with SerialNo=x.
     */
    private static String section(String name, String url) {
        return "[" + name + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=\nMaxCursors=10\nRefresh=1\n";
    }

    // A POS database with an active POS group and the POS, two cashiers (profile, card code) and
    // their shifts at the POS: Nowak's open, Kowal's locked. Kowal's profile is a manager's.
    private static String posDatabase(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this setup connection
        // closes, so the application later opens the same seeded data.
        String url = "jdbc:mssql-h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        // Loading the class registers the bridge driver with DriverManager before the URL is used.
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "x")) {
            SchemaLoader.load(con, "pos72.sql");
            Statement st = con.createStatement();
            st.executeUpdate("INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1)");
            st.executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0)");
            st.executeUpdate("INSERT INTO OperatorProfile (Name, Type) VALUES ('Kasjer', 0), ('Kierownik', 2)");
            st.executeUpdate("INSERT INTO Operator (LoginName, FirstName, FamilyName, IsActive, IdCardCode, ProfileId, LastUpdate)"
                    + " VALUES ('anna', 'Anna', 'Nowak', 1, '111', 1, NOW()), ('jan', 'Jan', 'Kowal', 1, '222', 2, NOW())");
            // ShiftStatus 0 belongs to operator 1 and 2 to operator 2; the test later expects them
            // as OPEN and LOCK.
            st.executeUpdate("INSERT INTO OperatorShift (OperatorId, ShiftStart, ShiftStatus, Type, LastUpdate)"
                    + " VALUES (1, NOW(), 0, 0, NOW()), (2, NOW(), 2, 0, NOW())");
            // Both sessions point at POS id 1 with their own shift, so the shift monitor lists
            // both cashiers under POS1.
            st.executeUpdate("INSERT INTO OperatorSession (OperatorId, PosId, ShiftId, Logon, LastUpdate)"
                    + " VALUES (1, 1, 1, NOW(), NOW()), (2, 1, 2, NOW(), NOW())");
        }
        return url;
    }

    // The sessions of a database other than the one asking.
    private static int otherSessions(String url) throws Exception {
        try (Connection con = DriverManager.getConnection(url, "sa", "x")) {
            // INFORMATION_SCHEMA.SESSIONS also counts this checking connection, hence the minus
            // one; zero means nothing else is left open.
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
            rs.next();
            return rs.getInt(1) - 1;
        }
    }

    /**
     * Finds a thread by name and waits up to two seconds for it to end. A name that is not found
     * counts as ended, so these checks hold only as long as the names match the threads the
     * application creates.
     */
    private static boolean threadEnds(String name) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                t.join(2000);
                return !t.isAlive();
            }
        }
        return true;
    }

    @Test
    void startsOnAPosDatabaseWithItsCashiersAndShiftsAndClosesIt(@TempDir Path dir) throws Exception {
        // Two separately named databases, so the check after closing can be made on each one.
        String remote = posDatabase("posAppPosRemote");
        String local = posDatabase("posAppPosLocal");
        Path ini = dir.resolve("pcpos.ini");
        // The replace fills SerialNo in both sections at once. OpenDrawer=2 is the level the
        // drawer authorisations below depend on.
        Files.write(ini, ("[Application]\nDatabaseKind=pospremium\nPosName=POS1\nPosNumber=1\n[Privileges]\nOpenDrawer=2\n"
                + (section("Database", remote) + section("LocalDatabase", local)).replace("SerialNo=", "SerialNo=x"))
                .getBytes("UTF-8"));
        PosApplication app = PosApplication.start(ini.toString());
        // the cashiers are loaded at the start: an operation is authorised by a cashier's card code
        assertEquals("Kowal", AppSettings.getInstance().getOperators().findCashierByCode("222").getName());
        // opening the drawer needs a manager (OpenDrawer=2): Kowal's code authorises it, Nowak's (a cashier's) does not
        assertFalse(app.privileges.authorize(PrivilegeController.openDrawerAction, "r1", codeOf("111")));
        assertTrue(app.privileges.authorize(PrivilegeController.openDrawerAction, "r2", codeOf("222")));
        // the shift monitor shows both cashiers at the POS with the state of their shifts
        long end = System.currentTimeMillis() + 5000;
        // The shift monitor fills in asynchronously, so this polls every 20 ms for up to five
        // seconds before asserting.
        while (app.shifts.getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, app.shifts.getCount());
        // The order follows the seeded operator ids, and each status name matches the ShiftStatus
        // value seeded for that operator.
        assertEquals("Nowak POS1 SHIFT_STATUS_OPEN", info(app.shifts.getCashiers()[0]));
        assertEquals("Kowal POS1 SHIFT_STATUS_LOCK", info(app.shifts.getCashiers()[1]));
        // Checks the same station list the second test checks on a different database kind.
        assertStationsListed();
        Thread.sleep(1500); // an update round (Refresh=1) reads every type, the receipts and barcode formats too
        // closing leaves no session on either database and stops the update threads and the connection monitor
        app.close();
        // Each thread is looked up by its exact name after close() has returned.
        assertTrue(threadEnds("Aktualizacja"));
        assertTrue(threadEnds("Monitor połączeń PosPremium"));
        assertTrue(threadEnds("TCashierShiftState.TUpdater"));
        // Zero sessions besides the checking one shows that close() released every connection to
        // both databases.
        assertEquals(0, otherSessions(remote));
        assertEquals(0, otherSessions(local));
    }

    // The list windows' stations: POS1; "Faktura do paragonów" opens over them.
    private static void assertStationsListed() throws Exception {
        // Exactly one station is expected: the POS seeded as POS1.
        Station[] stations = AppSettings.getInstance().getStations().list(false);
        assertEquals(1, stations.length);
        assertEquals("POS1", stations[0].getName());
        // Only the creation of the window is asserted; the factory accepts the null arguments and
        // the empty string.
        assertNotNull(DocumentWindowFactory.createMultiReceiptInvoiceWindow(new ButtonFactory(null), AppSettings.getConfig(),
                AppContext.getLogger(), null, null, ""));
    }

    // One operator's code, then no more codes.
    private static AuthorizationRequest codeOf(String code) {
        // A one-element array lets the lambda change its flag. The outer lambda is the request,
        // and the inner one supplies codes.
        boolean[] given = {false};
        return () -> () -> {
            if (given[0]) {
                // A second call throws, so one request never hands out its code twice.
                throw new OperatorListException("Brak kodu");
            }
            given[0] = true;
            return code;
        };
    }

    /**
     * Depth-first search of the component tree that returns the first BaseSummaryDialog, or null
     * if there is none.
     */
    private static BaseSummaryDialog summaryOf(Container c) {
        for (Component child : c.getComponents()) {
            BaseSummaryDialog found = child instanceof BaseSummaryDialog ? (BaseSummaryDialog) child
                    : child instanceof Container ? summaryOf((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String info(CashierInfo c) {
        // Joins name, code and status with single spaces, the format of the expected strings
        // above.
        return c.getName() + " " + c.getCode() + " " + c.getStatus();
    }

    @Test
    void startsAndReadsAProductThroughTheContext(@TempDir Path dir) throws Exception {
        // the back-office database with this cash desk (POS1, warehouse 1) and a product in stock;
        // the local database is left empty for the start to create
        String remote = "jdbc:mssql-h2:mem:posAppRemote;DB_CLOSE_DELAY=-1";
        // Registers the driver. This setup connection uses an empty password, unlike the POS setup
        // above.
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(remote, "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            // Cash desk 1 is named POS1 and sits in warehouse 1, matching PosName in the ini, so
            // the start finds its own desk.
            con.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, MagId, Numer, Nazwa, Aktywny, Typ, Rodzaj)"
                    + " VALUES (1, 1, 3, 'POS1', 1, 'DF_PC_POS_7', 3)");
            con.createStatement().executeUpdate("INSERT INTO Towar (Nazwa, CenaDet, Aktywny) VALUES ('Mleko', 3.20, 1)");
            // A stock of 10 for product 1 in warehouse 1, the warehouse of cash desk 1.
            con.createStatement().executeUpdate("INSERT INTO IsTw (MagId, StanMag, TowId) VALUES (1, 10, 1)");
            // two receipts of today at POS1, at midnight (the list shows today up to now)
            con.createStatement().executeUpdate("INSERT INTO Dok (Aktywny, TypDok, Razem, NrDok, Data, DataDod, Param3)"
                    + " VALUES (1, 21, 8.61, 'P1', CURRENT_DATE, CURRENT_DATE, 0), (1, 21, 8.61, 'P2', CURRENT_DATE, CURRENT_DATE, 0)");
            // Both documents are linked to cash desk 1, which puts them in the receipt lists
            // checked below.
            con.createStatement().executeUpdate("INSERT INTO DokKasa (DokId, KasaId) VALUES (1, 1), (2, 1)");
            // Two VAT rows; the test later waits until both rates reach AppContext2.
            con.createStatement().executeUpdate("INSERT INTO Vat (Stawka) VALUES (23), (8)");
        }
        Path ini = dir.resolve("pcpos.ini");
        // The Fields entry pairs TotalBrutto with the label Razem brutto, which the summary panel
        // must show as its first component.
        Files.write(ini, ("[Application]\nDatabaseKind=pcm72\nPosName=POS1\nIsHarmonogramOnPcm72ON=N\n"
                + "[PaReceiptDialog]\nFields=TotalBrutto:Razem brutto\n" + section("Database", remote) + section("LocalDatabase", "jdbc:mssql-h2:mem:posAppLocal;DB_CLOSE_DELAY=-1"))
                .getBytes("UTF-8"));
        // Headless mode lets the Swing windows below be built without a display; it has to be set
        // before AWT starts up.
        System.setProperty("java.awt.headless", "true");
        // the pcm72 controller's closing flag is static: earlier tests' close() set it, which stops the new monitor
        Method writing = MainDbController.class.getDeclaredMethod("setWriting", boolean.class);
        // setAccessible(true) lets the reflective call through whatever the method's declared
        // visibility.
        writing.setAccessible(true);
        writing.invoke(null, false);
        // main returns nothing, so the started application is reached afterwards through
        // PosApplication.instance.
        PosApplication.main(new String[] {ini.toString()});
        // Identifier 1 is the Towar row inserted above, read through the application's context.
        DataRecord product = PosApplication.instance.getContext().readRecord(IdentifierFactories.create().createIntIdentifier(1));
        assertEquals("Mleko", product.getString("Name"));
        assertStationsListed();
        // the receipt list's summary panel shows the total of the two receipts
        DocumentWindow receipts = DocumentWindowFactory.createReceiptListWindow(new ButtonFactory(null),
                (ReceiptContext) AppSettings.getInstance().getStations(), AppSettings.getConfig(), AppContext.getLogger());
        BaseSummaryDialog summary = summaryOf(receipts);
        // Component 1 holds the value, which is filled in later, so the loop below waits until its
        // text is no longer empty.
        JLabel total = (JLabel) summary.getComponent(1);
        // The loop body is empty: the condition polls, and Thread.sleep(20) in the update clause
        // paces it for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; total.getText().isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
        }
        assertEquals("Razem brutto", ((JLabel) summary.getComponent(0)).getText());
        // 8.61 + 8.61 = 17.22, the total of the two receipts.
        assertEquals("17.22", total.getText());
        // A height above one shows the panel was laid out with content rather than collapsed.
        assertTrue(summary.getPreferredSize().height > 1);
        // "Nowe dokumenty" and "Faktura do paragonów" open with the two receipts listed
        DocumentWindow newDocs = DocumentWindowFactory.getOrCreatePackDocsWindow(true, new ButtonFactory(null),
                (ReceiptContext) AppSettings.getInstance().getStations(), AppSettings.getConfig(), AppContext.getLogger());
        DocumentWindow invoice = DocumentWindowFactory.createMultiReceiptInvoiceWindow(new ButtonFactory(null), AppSettings.getConfig(),
                AppContext.getLogger(), null, null, "");
        // Waits until the two windows together list four rows, then expects two in each.
        for (long end = System.currentTimeMillis() + 5000; newDocs.getRowCount() + invoice.getRowCount() < 4 && System.currentTimeMillis() < end; Thread.sleep(20)) {
        }
        assertEquals(2, newDocs.getRowCount());
        assertEquals(2, invoice.getRowCount());
        // what the start sets for the editors and prints: its session, the printers over the stand-in, the VAT rates
        assertSame(PosApplication.instance.getSession(), AppContext2.getInstance().getSession());
        assertTrue(AppContext2.getTextPrinters().isTextMode() && AppContext2.getDocumentPrinterFactory().isAvailable());
        assertTrue(AppSettings.getFiscalPrinter() instanceof StandInFiscalPrinter);
        // Polls up to 50 times, 100 ms apart, for both VAT rows.
        for (int i = 0; i < 50 && AppContext2.getTaxRates().length < 2; i++) {
            Thread.sleep(100); // the rates come through the controller's listeners
        }
        assertEquals(2, AppContext2.getTaxRates().length);
        // Closing the application here releases its databases and threads before any other test
        // starts one.
        PosApplication.instance.close();
    }
}
