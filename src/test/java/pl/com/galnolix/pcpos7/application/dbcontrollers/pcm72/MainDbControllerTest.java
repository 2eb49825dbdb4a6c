/*
 * Exercises MainDbController against in-memory H2 databases opened through the jdbc:mssql-h2
 * bridge driver, one remote and one local copy of the pcm72 schema per test. Each test calls open,
 * which seeds both copies, writes an ini file, creates the controller through
 * PcmDbControllerFactory and starts its sync threads; most tests then work remote-only. Results
 * are checked through the records the controller returns, or by querying the remote or local
 * database directly over JDBC. The fields warehouse and schedules change the seeded till row and
 * the ini for a single test, because JUnit builds a fresh instance for each test method.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import unnamed.CacheMode;
import unnamed.Callback;
import unnamed.CashierLoginException;
import unnamed.CashierProfile;
import unnamed.Config;
import unnamed.ConnectionListener;
import unnamed.ConnectionType;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LoginAction;
import unnamed.LoginResult;
import unnamed.PrintableDocumentHandle;
import unnamed.ProductRef2;
import unnamed.ReceiptDbProxy;
import unnamed.RefundableSale;
import unnamed.RelatedDocumentKind;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.RequestStatus;
import unnamed.SchemaLoader;
import unnamed.ValueType;
import unnamed.WriteTarget;

// The failover facade over the remote, local and backup controllers that the factory makes.
class MainDbControllerTest {

    /**
     * Shared by open and the tests, so a ref the controller returns can be compared with one built
     * here, e.g. createIntIdentifier(1) against a receipt's getRef().
     */
    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Set by each open call and kept so that keepsProgramSettings can hand the same loaded Config
     * to AppSettings.
     */
    private Config config;
    // IsHarmonogramOnPcm72ON: whether products are read at the prices of their schedules
    private String schedules = "N";
    // the till's warehouse (Kasa.MagId; its KasaId is 1)
    private int warehouse = 1;

    /**
     * Builds one ini section naming the bridge driver, the JDBC URL and user sa. The same text is
     * used for [Database] and [LocalDatabase], so the two sections differ only in their URL.
     */
    private static String section(String name, String url) {
        return "[" + name + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=\nMaxCursors=10\nRefresh=1\n";
    }

    // Remote and local databases named after the test, cash desk POS1; started, remote only.
    private MainDbController open(Path dir, String name) throws Exception {
        // After this call isWorkOnlyRemote reports true, as refusesLotsOnThisDatabase checks.
        // Tests that need the local copy call the other overloads instead.
        MainDbController db = open(dir, name, false);
        db.setWorkOnlyRemote(null);
        return db;
    }

    private MainDbController open(Path dir, String name, boolean remoteAndLocal) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory <name>Remote database alive after its last
        // connection closes. That lets a test open its own JDBC connection to the same data before
        // and after controller calls.
        return open(dir, name, "jdbc:mssql-h2:mem:" + name + "Remote;DB_CLOSE_DELAY=-1");
    }

    private MainDbController open(Path dir, String name, String remoteUrl) throws Exception {
        // Loading the class registers the bridge driver, so DriverManager can resolve the
        // jdbc:mssql-h2 URLs below.
        Class.forName("h2bridge.BridgeDriver");
        String localUrl = "jdbc:mssql-h2:mem:" + name + "Local;DB_CLOSE_DELAY=-1";
        // Both copies get the same schema script, one till row (KasaId 1, MagId from the warehouse
        // field, name POS1) and one VAT rate of 23. readsAndWritesVatRates reads that rate back by
        // id 23.
        for (String url : new String[] {remoteUrl, localUrl}) {
            try (Connection con = DriverManager.getConnection(url, "sa", "")) {
                SchemaLoader.load(con, "pcm72.sql");
                con.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, MagId, Numer, Nazwa, Aktywny) VALUES (1, " + warehouse + ", 3, 'POS1', 1)");
                con.createStatement().executeUpdate("INSERT INTO Vat (Stawka) VALUES (23)");
            }
        }
        // The ini lives in the test's temporary directory. Its [Application] section carries the
        // schedules flag that readsAProductAtThePriceOfItsSchedule switches to Y.
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, (section("Database", remoteUrl) + section("LocalDatabase", localUrl)
                + "[Application]\nIsHarmonogramOnPcm72ON=" + schedules + "\n").getBytes("UTF-8"));
        config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        // The till name passed here is the Nazwa of the seeded Kasa row. The receipt list test
        // expects CashRegisterId 1 on every listed receipt.
        MainDbController db = PcmDbControllerFactory.create(config, new Logger(java.util.logging.Logger.getLogger("pcm72")),
                "POS1", ids, DateUtils.now(), false, false, false, 0);
        // Every controller leaves open with its sync threads already started in CacheMode.NONE.
        // Each test ends with close().
        db.startSyncThreads(CacheMode.NONE, null);
        return db;
    }

    @Test
    void startsWritesAndReadsAUnitAndCloses(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmUnit");
        // Uses the controller through its DataAccess2 interface, so saveUnit and getUnit are
        // covered on that view.
        DataAccess2 access = db;
        DataMap unit = new DataMap();
        // A null UnitNameId makes saveUnit create the unit. The ref in the returned record is then
        // used to read it back.
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        DataRecord saved = access.saveUnit(unit);
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        db.close();
    }

    @Test
    void readsAndWritesVatRates(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmVat");
        // The rate seeded by open is found with an int identifier equal to 23.
        assertEquals(23, db.getVatRate(ids.createIntIdentifier(23)).getDecimal("Value").intValue());
        DataMap vat = new DataMap();
        // A null VatRateId makes writeVatRate insert a new rate of 8.
        vat.put("VatRateId", ids.createNullIdentifier());
        vat.put("Value", new BigDecimal("8"));
        // a rate's id is its value
        assertEquals(8, ids.getIntValue(db.writeVatRate(vat).getRef("VatRateId")));
        assertEquals(8, db.getVatRate(ids.createIntIdentifier(8)).getDecimal("Value").intValue());
        db.close();
    }

    @Test
    void keepsProgramSettings(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmSettings");
        // Gives AppSettings the Config that open loaded before the controller's settings calls.
        // Both calls pass null as their first argument.
        AppSettings.setConfig(config);
        // The write reports success with true. The value is then read back under the same group
        // and name.
        assertTrue(db.setConfigValue(null, "Application", "KasPar", "Y"));
        assertEquals("Y", db.getConfigValue(null, "Application", "KasPar"));
        db.close();
    }

    @Test
    void remoteDatabaseGetsTheDefaultCurrency(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmDefaults");
        // The test inserts no currency, yet id 1 is expected to read as PLN right after open.
        assertEquals("PLN", db.getCurrencyByRet(ids.createIntIdentifier(1)).getString("Code"));
        db.close();
    }

    @Test
    void readsBackTheFlagsOfASavedCurrency(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmCurrencyFlags");
        DataMap euro = new DataMap();
        // A null CurrencyId makes writeCurrency insert. The returned ref is read straight back to
        // check that a false flag and a true flag both round-trip.
        euro.put("CurrencyId", ids.createNullIdentifier());
        euro.put("Name", "Euro");
        euro.put("Code", "EUR");
        euro.put("Rate", new BigDecimal("4.30"));
        euro.put("IsDefaultCurrency", Boolean.FALSE);
        euro.put("IsPayoutAllowed", Boolean.TRUE);
        euro.put("IsDeleted", Boolean.FALSE);
        DataRecord read = db.getCurrencyByRet(db.writeCurrency(euro).getRef("CurrencyId"));
        assertEquals("EUR", read.getString("Code"));
        assertTrue(!read.getBoolean("IsDefaultCurrency"));
        assertTrue(read.getBoolean("IsPayoutAllowed"));
        db.close();
    }

    // A cash pay-in of 50.00 by operator 1.
    private DataMap payIn() {
        DataMap payIn = new DataMap();
        payIn.put("DocId", ids.createNullIdentifier());
        payIn.put("DocType", "PayIn");
        payIn.put("TransferDirection", "in");
        // Operator 1 and currency 1 (PLN, rate 1) are plain int ids. TransferValue and
        // CurrencyValue are equal because the rate is 1.
        payIn.put("OperatorId", ids.createIntIdentifier(1));
        payIn.put("Date", DateUtils.now().toTimestamp());
        payIn.put("Description", "WPLATA");
        payIn.put("TransferValue", new BigDecimal("50.00"));
        payIn.put("CurrencyValue", new BigDecimal("50.00"));
        payIn.put("CurrencyId", ids.createIntIdentifier(1));
        payIn.put("CurrencyRate", BigDecimal.ONE);
        payIn.put("CurrencyCode", "PLN");
        payIn.put("IsDefaultCurrency", Boolean.TRUE);
        payIn.put("OperatorFamilyName", "");
        return payIn;
    }

    @Test
    void writesAPayIn(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmPayIn");
        DataMap payIn = payIn();
        // Saved on the remote. Its Razem column is compared with compareTo, which ignores scale,
        // so 50.00 matches 50.
        DataRecord saved = db.writeCashTransfer(payIn);
        // The URL carries no DB_CLOSE_DELAY. It only names the in-memory database, which stays
        // alive because the controller's URL set that option.
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmPayInRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT Razem FROM Dok WHERE DokId = " + ids.getIntValue(saved.getRef("DocId")));
            assertTrue(rs.next());
            assertEquals(0, new BigDecimal("50").compareTo(rs.getBigDecimal(1)));
        }
        // a card transfer keeps its description as a text of the document
        payIn.put("Description", "KARTA");
        // The only change from the cash pay-in is the description. The card document's id is taken
        // from the returned record.
        int card = ids.getIntValue(db.writeCardTransfer(payIn).getRef("DocId"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmPayInRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT Tekst FROM TekstDok WHERE DokId = " + card);
            assertTrue(rs.next());
            assertEquals("KARTA", rs.getString(1));
        }
        db.close();
    }

    @Test
    void keepsPaymentFormsAsPackedSettings(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmPayForms");
        DataMap card = new DataMap();
        card.put("PaymentFormId", ids.createNullIdentifier());
        card.put("Name", "Karta");
        card.put("IsChangeAllowed", Boolean.FALSE);
        // Type 2 and IsChangeAllowed false become the two leading characters of the packed value
        // checked below.
        card.put("Type", Integer.valueOf(2));
        card.put("PaymentServiceName", "eCard");
        // A null PaymentFormId makes writePaymentForm create the form. Its ref is used for the
        // read, the Konfig query and the delete.
        ProductRef2 id = db.writePaymentForm(card).getRef("PaymentFormId");
        DataRecord read = db.readPaymentForm(id);
        assertEquals("Karta", read.getString("Name"));
        assertEquals("eCard", read.getString("PaymentServiceName"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmPayFormsRemote", "sa", "")) {
            // One Konfig row per form in group PosPaymentForm, named by the form's int id. So
            // Karta with change not allowed and type 2 packs to 0, 2, Karta, then | and the
            // service name.
            ResultSet rs = con.createStatement().executeQuery("SELECT ParWartosc FROM Konfig WHERE ParGrupa = 'PosPaymentForm' AND ParNazwa = '"
                    + ids.getIntValue(id) + "'");
            rs.next();
            // change flag, one-digit type, name and service
            assertEquals("02Karta|eCard", rs.getString(1));
        }
        db.deletePaymentFormById(id);
        // Once its row is deleted, the form can no longer be read; readPaymentForm throws
        // DatabaseException.
        assertThrows(DatabaseException.class, () -> db.readPaymentForm(id));
        db.close();
    }

    @Test
    void keepsCustomerCardFormatsAsSettingsNumberedFromThousand(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmCardFormats");
        DataMap format = new DataMap();
        // Alternating key and value pairs: the id is null, CodeType is an Integer, and every other
        // value is a string.
        Object[] fields = {"CustomerCardFormatId", ids.createNullIdentifier(), "Name", "Stały klient", "Mask", "29XXXXXXXXXX", "Code", "",
                "Discount", "5", "Prefix", "29", "Date", "", "CodeType", 1, "Control", ""};
        // Steps by two: fields[i] is the key and fields[i + 1] its value.
        for (int i = 0; i < fields.length; i += 2) {
            format.put((String) fields[i], fields[i + 1]);
        }
        ProductRef2 id = db.writeCustomerCardFormat(format).getRef("CustomerCardFormatId");
        // The row's ParNazwa is the format's id plus 1000, e.g. id 1 is stored as '1001'. The same
        // query counts the row before and after the delete.
        String konfig = "SELECT COUNT(*) FROM Konfig WHERE ParGrupa = 'PosCustomerCardFormat' AND ParNazwa = '" + (ids.getIntValue(id) + 1000) + "'";
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmCardFormatsRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery(konfig);
            rs.next();
            assertEquals(1, rs.getInt(1));
            // The delete runs between the two counts on one open connection, so the first count
            // shows the write and the second shows the removal.
            db.deleteCustomerCardFormat(id);
            rs = con.createStatement().executeQuery(konfig);
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
        db.close();
    }

    @Test
    void answersTheRemotePeriodReportRequest(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmPeriod");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmPeriodRemote", "sa", "")) {
            // The request row for till 1 holds five semicolon-separated fields, ending with REQ.
            con.createStatement().executeUpdate("INSERT INTO KasPar (KasaId, ParNazwa, ParWartosc)"
                    + " VALUES (1, 'WYKONAJ_RAPORT_OKRESOWY', '20261201;20261201;20261210;p;REQ')");
            DataRecord report = db.getRemotePeriodReportData();
            assertTrue(report.getBoolean("IsFull").booleanValue());
            // Answering OK replaces only the last field, REQ becoming OK. The three dates and p
            // stay as they were.
            db.setRemotePeriodReport(RequestStatus.OK, "");
            ResultSet rs = con.createStatement().executeQuery("SELECT ParWartosc FROM KasPar WHERE ParNazwa = 'WYKONAJ_RAPORT_OKRESOWY'");
            rs.next();
            assertEquals("20261201;20261201;20261210;p;OK", rs.getString(1));
        }
        db.close();
    }

    @Test
    void listsActiveOperators(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmOperators");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmOperatorsRemote", "sa", "")) {
            // One active and one inactive user (Aktywny 1 and 0). Only the active one is listed.
            con.createStatement().executeUpdate("INSERT INTO Uzytkownik (Identyfikator, Nazwisko, NrKasjera, Rola, Aktywny)"
                    + " VALUES ('jan', 'Kowalski', 1, 0, 1), ('ola', 'Nowak', 2, 0, 0)");
            // two rights: still one operator record
            con.createStatement().executeUpdate("INSERT INTO Uprawnienie (UzId, Rodzaj) VALUES (1, 57), (1, 58)");
        }
        // The cursor yields records one at a time. getRecord reads the current one until next is
        // called again.
        RecordCursor operators = db.loadOperators();
        assertTrue(operators.next());
        assertEquals("jan", operators.getRecord().getString("Identifier"));
        // With Rola 0 and rights 57 and 58, the test expects the role key SUPERVISOR.
        assertEquals("SUPERVISOR", operators.getRecord().getString("RoleKey"));
        // the synchronization hands the listed record to the local controller's operator write
        PrivilegeController.initPrivileges();
        // The local controller is cast to PcmDbController for NotifyTask.save. The cursor is
        // advanced only afterwards, so getRecord still returns the listed operator.
        NotifyTask.save((PcmDbController) db.getLocalController(), unnamed.DataType.OPERATOR, operators.getRecord());
        assertTrue(!operators.next());
        operators.close();
        db.close();
    }

    @Test
    void readsTheShiftStatusOfAnOperator(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmShift");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmShiftRemote", "sa", "")) {
            // A Dok row of type 54 for user 7 with Opcja1 1 and Opcja2 2, active and dated now.
            // The test expects readCashierProfile to report it as an open shift.
            con.createStatement().executeUpdate("INSERT INTO Dok (TypDok, NrDok, Data, KolejnyWDniu, UzId, Aktywny, Opcja1, Opcja2)"
                    + " VALUES (54, 'ZM 1', CURRENT_TIMESTAMP, 1, 7, 1, 1, 2)");
        }
        assertEquals(CashierProfile.SHIFT_STATUS_OPEN, db.readCashierProfile(ids.createIntIdentifier(7)));
        db.close();
    }

    @Test
    void writesAndReadsAProductGroup(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmGroup");
        DataMap group = new DataMap();
        // A null ProductGroupId makes productGroupWrite insert. The group is read back by the ref
        // it returns.
        group.put("ProductGroupId", ids.createNullIdentifier());
        group.put("Name", "Napoje");
        DataRecord saved = db.productGroupWrite(group);
        assertEquals("Napoje", db.loadProductGroup(saved.getRef("ProductGroupId")).getString("Name"));
        db.close();
    }

    @Test
    void writesAndReadsACustomer(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmCustomer");
        DataMap customer = new DataMap();
        customer.put("CustomerId", ids.createNullIdentifier());
        customer.put("Name", "Firma");
        // Deleting a customer keeps its row. The second read with the same flag still returns a
        // record, now with IsActive false.
        customer.put("TaxId", "5260001246");
        DataRecord saved = db.saveCustomer(customer);
        assertEquals("5260001246", db.readCustomer(saved.getRef("CustomerId"), false).getString("TaxId"));
        db.deleteCustomerById(saved.getRef("CustomerId"));
        assertTrue(!db.readCustomer(saved.getRef("CustomerId"), false).getBoolean("IsActive"));
        db.close();
    }

    @Test
    void writesAndReadsADiscountLevel(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmDiscount");
        DataMap level = new DataMap();
        level.put("DiscountLevelId", ids.createNullIdentifier());
        // DiscountValue is later compared with compareTo, so the stored 5 equals the 5.00 written
        // here.
        level.put("LevelNumber", Integer.valueOf(2));
        level.put("DiscountValue", new BigDecimal("5.00"));
        DataRecord saved = db.writeDiscountLevel(level);
        DataRecord read = db.getDiscountLevel(saved.getRef("DiscountLevelId"));
        assertEquals(0, new BigDecimal("5").compareTo(read.getDecimal("DiscountValue")));
        db.close();
    }

    @Test
    void writesAndReadsACategory(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmCategory");
        DataMap category = new DataMap();
        category.put("CategoryId", ids.createNullIdentifier());
        category.put("Name", "Kolor");
        // An empty STRUCT list: the category is written with no values.
        category.put("CategoryValues", new DataList(ValueType.STRUCT));
        DataRecord saved = db.writeCategory(category);
        assertEquals("Kolor", db.readCategory(saved.getRef("CategoryId")).getString("Name"));
        db.close();
    }

    @Test
    void fallsBackToLocalWhenTheRemoteIsLostAndTakesItBack(@TempDir Path dir) throws Exception {
        // the remote as a file that can go away (IFEXISTS: a missing file is not made anew)
        Path file = dir.resolve("remote.mv.db");
        // Names the same file-based database, remote.mv.db in the temp directory, as the URL below
        // without IFEXISTS.
        String url = "jdbc:mssql-h2:" + dir.resolve("remote") + ";IFEXISTS=TRUE";
        Class.forName("h2bridge.BridgeDriver");
        // Connecting once without IFEXISTS creates the file, so the controller can open it with
        // IFEXISTS afterwards.
        DriverManager.getConnection(url.replace(";IFEXISTS=TRUE", ""), "sa", "").close();
        // This overload does not set remote-only work, unlike the two-argument open, so the
        // controller may switch to the local copy.
        MainDbController db = open(dir, "pcmFailover", url);
        MainDbController.setWriting(false); // the closing flag is static: earlier tests' close() set it
        // Listener calls append to the list while the test thread polls contains and get. A
        // copy-on-write list lets both run at the same time.
        List<ConnectionType> modes = new CopyOnWriteArrayList<ConnectionType>();
        // A dynamic proxy implements ConnectionListener. It records the first argument of every
        // onConnectionChanged call and returns null from every method.
        db.addConnectListener((ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onConnectionChanged")) {
                        modes.add((ConnectionType) a[0]);
                    }
                    return null;
                }));
        // The first synchronization runs before the remote is taken away.
        db.runFirstSynchronization(new unnamed.Callback("Pierwsza synchronizacja"));
        // the remote's file removed and its database closed: the monitor finds it gone (the file goes
        // first, or a monitor round between the two opens the database again and keeps the moved file)
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            Files.move(file, dir.resolve("remote.bak"));
            con.createStatement().execute("SHUTDOWN");
        }
        // Polls up to 100 times at 100 ms, about 10 s, for the switch to the local copy.
        for (int i = 0; i < 100 && !modes.contains(ConnectionType.DbLocal); i++) {
            Thread.sleep(100);
        }
        // The first reported mode, not merely some later one, must be DbLocal.
        assertEquals(ConnectionType.DbLocal, modes.get(0));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmFailoverLocal", "sa", "")) {
            // the time the link broke is kept in the local Konfig
            ResultSet rs = con.createStatement().executeQuery("SELECT ParWartosc FROM Konfig WHERE ParGrupa = 'PosPolaczenie'");
            // Fourteen characters is the same length as the synchronization mark checked in
            // synchronizesUnitsAndProductsUnderTheStart.
            assertTrue(rs.next() && rs.getString(1).length() == 14);
        }
        // the file restored: the reconnect task finds the remote database answering and switches back
        Files.move(dir.resolve("remote.bak"), file);
        // Up to 150 rounds of 100 ms, about 15 s, for the return to remote and local.
        for (int i = 0; i < 150 && !modes.contains(ConnectionType.DbRemoteAndLocal); i++) {
            Thread.sleep(100);
        }
        // The last reported mode must be DbRemoteAndLocal, so a DbLocal reported after the switch
        // back would fail the test.
        assertEquals(ConnectionType.DbRemoteAndLocal, modes.get(modes.size() - 1));
        db.close();
    }

    @Test
    void findsAndReadsAProductByCode(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmProduct");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmProductRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Towar (Aktywny, Nazwa, Kod, CenaDet, Stawka) VALUES (1, 'Mleko', '590', 3.50, 23)");
        }
        // The product is found by its code. Its details are read from the returned ref array, the
        // first record carrying the name under TNAZWA.
        ProductRef2[] found = db.findProducts("590", false);
        assertEquals(1, found.length);
        assertEquals("Mleko", db.getProductDetails(found)[0].getString("TNAZWA"));
        // an unknown code finds nothing (it used to fail on the demo-limit check)
        assertEquals(0, db.findProducts("591", false).length);
        db.close();
    }

    @Test
    void logsACashierInToANewShiftAndOut(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmLogin");
        PrivilegeController.initPrivileges();
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmLoginRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Uzytkownik (Identyfikator, Nazwisko, NrKasjera, Rola, Aktywny)"
                    + " VALUES ('jan', 'Kowalski', 1, 0, 1)");
            // The cashier is given right 57 only.
            con.createStatement().executeUpdate("INSERT INTO Uprawnienie (UzId, Rodzaj) VALUES (1, 57)");
        }
        ProductRef2 jan = ids.createIntIdentifier(1);
        // pay-ins of the same day are documents of the shift's type, with no shift status
        db.writeCashTransfer(payIn());
        DataMap cash = new DataMap();
        cash.put("CurrencyId", ids.createIntIdentifier(1));
        cash.put("CurrencyValue", new BigDecimal("100.00"));
        // The callback answers CreateNewShift, so login opens a new shift. The cash map passes
        // 100.00 of currency 1.
        DataRecord shift = db.loginOperator(jan, (op, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), cash, true);
        assertTrue(shift.getBoolean("IsOpen"));
        // a cashier opens the shift with an opening cash document
        assertTrue(!shift.getRef("ShiftCashInId").isNull());
        // the cashier's own shift document is found, open, with the cashier logged in
        assertEquals(shift.getRef("ShiftId"), db.shiftGetLatestForOperator(jan));
        assertEquals(CashierProfile.SHIFT_STATUS_OPEN, db.readCashierProfile(jan));
        assertTrue(db.isCashierLoggedIn(jan));
        // When the callback answers AbortLogin with a reason, loginOperator throws
        // CashierLoginException. The shift opened above stays open for the next login.
        assertThrows(CashierLoginException.class, () -> db.loginOperator(jan,
                (op, type, shifts) -> new LoginResult(LoginAction.AbortLogin, "zablokowany"), cash, true));
        // logging in again continues the open shift
        DataRecord again = db.loginOperator(jan, (op, type, shifts) -> new LoginResult(LoginAction.ContinueExistingShift, ""), cash, true);
        assertTrue(again.getBoolean("IsOpen"));
        // After logout, isCashierLoggedIn turns false for the same id.
        db.cashierLogOut(jan);
        assertTrue(!db.isCashierLoggedIn(jan));
        // A fresh connection reads the change log after the logins and the logout.
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmLoginRemote", "sa", "")) {
            // the change log holds the session start (1) and the new opening document (401), in session 1
            ResultSet rs = con.createStatement().executeQuery("SELECT Akcja FROM Zmiana WHERE SesjaId = '1' ORDER BY ZmId");
            assertTrue(rs.next() && rs.getInt(1) == 1 && rs.next() && rs.getInt(1) == 401);
        }
        db.close();
    }

    @Test
    void logsInOnTheRemoteWhenTheLocalCopyLacksTheCashierAndClosesTheShift(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmLocalLogin", true); // as the start: remote and local
        // The static writing flag is cleared here as well, before this controller synchronizes.
        MainDbController.setWriting(false);
        PrivilegeController.initPrivileges();
        // Collects each WriteTarget the controller reports to setWriteTarget through the proxy
        // listener below.
        List<WriteTarget> targets = new CopyOnWriteArrayList<WriteTarget>();
        db.addConnectListener((ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("setWriteTarget")) {
                        targets.add((WriteTarget) a[0]);
                    }
                    return null;
                }));
        db.runFirstSynchronization(new unnamed.Callback("Pierwsza synchronizacja"));
        // Waits up to about 10 s until DbWriteOnRemote has been reported, before the cashier is
        // added on the remote.
        for (int i = 0; i < 100 && !targets.contains(WriteTarget.DbWriteOnRemote); i++) {
            Thread.sleep(100);
        }
        // a cashier added in the back office after the synchronization: not yet in the local copy
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmLocalLoginRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Uzytkownik (Identyfikator, Nazwisko, NrKasjera, Rola, Aktywny)"
                    + " VALUES ('jan', 'Kowalski', 1, 0, 1)");
            con.createStatement().executeUpdate("INSERT INTO Uprawnienie (UzId, Rodzaj) VALUES (1, 57)");
        }
        ProductRef2 jan = ids.createIntIdentifier(1);
        DataMap cash = new DataMap();
        cash.put("CurrencyId", ids.createIntIdentifier(1));
        cash.put("CurrencyValue", new BigDecimal("100.00"));
        // The cashier exists only on the remote, yet the login must open a shift.
        DataRecord shift = db.loginOperator(jan, (op, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), cash, true);
        assertTrue(shift.getBoolean("IsOpen"));
        // the final report with the cash counted at the close
        DataRecord closed = db.closeShiftWithDocument(jan, true, cash);
        // A non-null result is the only check on the closing document.
        assertTrue(closed != null);
        db.close();
    }

    @Test
    void readsAStoredReceipt(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmReceipt");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmReceiptRemote", "sa", "")) {
            // The test relies on the inserted row getting DokId 1 in the fresh database. The reads
            // below use that id.
            con.createStatement().executeUpdate("INSERT INTO Dok (TypDok, NrDok, Data, Razem, UzId, Aktywny) VALUES (21, 'PAR 7', CURRENT_TIMESTAMP, 9.99, 1, 1)");
        }
        DataRecord receipt = db.readReceiptById(ids.createIntIdentifier(1));
        assertEquals("PAR 7", receipt.getString("DocNumber"));
        // the list functions' open and print read the type
        assertEquals(21, receipt.getInt("DocumentType"));
        // The print read totals 9.99 from the row's Razem.
        DataRecord print = db.readReceiptForPrint(ids.createIntIdentifier(1), false);
        assertEquals(0, new BigDecimal("9.99").compareTo(print.getDecimal("TotalToPay")));
        // The inserted row names no currency, yet the first CurrencyInfo entry carries a nested
        // Currency record with code PLN.
        assertEquals("PLN", ((DataRecord) print.getList("CurrencyInfo").get(0)).getRecord("Currency").getString("Code"));
        // through the receipt proxy, whose receipt takes the pcm72 id (DocId)
        unnamed.Receipt read = new ReceiptDbProxy(db, java.util.concurrent.Executors.newSingleThreadExecutor()).readReceipt(ids.createIntIdentifier(1), false);
        assertEquals(ids.createIntIdentifier(1), read.getRef());
        db.close();
    }

    // A new sale document of one line (3 x product 1), no payments.
    private DataMap document() {
        DataMap item = new DataMap();
        item.put("ProductId", ids.createIntIdentifier(1));
        item.put("VatRateId", ids.createIntIdentifier(23));
        item.put("Quantity", new BigDecimal("3"));
        // 3 x 2.46 gives the 7.38 brutto. The 6.00 netto is 7.38 / 1.23 at the 23 rate, i.e. 2.00
        // per unit.
        item.put("Price", new BigDecimal("2.46"));
        item.put("VatRateValue", new BigDecimal("23"));
        item.put("TotalNetto", new BigDecimal("6.00"));
        item.put("TotalBrutto", new BigDecimal("7.38"));
        DataList items = new DataList(ValueType.STRUCT);
        items.add(item);
        DataMap doc = new DataMap();
        doc.put("DocId", ids.createNullIdentifier());
        doc.put("OperatorId", ids.createIntIdentifier(1));
        doc.put("DateTime", DateUtils.now().toTimestamp());
        doc.put("TotalBrutto", new BigDecimal("7.38"));
        doc.put("DocItems", items);
        doc.put("CurrencyInfo", new DataList(ValueType.STRUCT));
        // Starts empty. Tests that add a line to it check that the document is then written anew.
        doc.put("DeletedDocItems", new DataList(ValueType.STRUCT));
        return doc;
    }

    @Test
    void numbersWrittenReceiptsAndListsThem(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmSale");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmSaleRemote", "sa", "")) {
            // Counter 6 with format PAR/\N. Together with the assertion below, \N takes the
            // receipt's number, so the two receipts saved here become PAR/7 and PAR/8.
            con.createStatement().executeUpdate("INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES"
                    + " ('PosNumeracja', 'RECEIPT', '6'), ('PosNumeracja', 'RECEIPT_Format', 'PAR/\\N')");
        }
        // from is today at minute 0, so both lists cover midnight up to now.
        DatePeriod from = DateUtils.now();
        from.setMinuteOfDay(0);
        // the number asked for the 7th receipt is the one the first receipt saved below gets
        assertEquals("PAR/7", new ReceiptDbProxy(db, java.util.concurrent.Executors.newSingleThreadExecutor())
                .createDocumentNumber(unnamed.DataRequest.RECEIPT, DateUtils.now(), 7, 0));
        for (int i = 0; i < 2; i++) {
            DataMap receipt = document();
            DataMap item = (DataMap) receipt.getList("DocItems").get(0);
            // Each receipt becomes one unit at 9.99 in place of the helper's 3 x 2.46 line, so
            // every listed row totals 9.99.
            item.put("Quantity", BigDecimal.ONE);
            item.put("BasePrice", new BigDecimal("9.99"));
            item.put("TotalBrutto", new BigDecimal("9.99"));
            receipt.put("TotalBrutto", new BigDecimal("9.99"));
            // a line with its text, and a line deleted before the save: the lines are written anew
            item.put("Description", "Woda 1,5 l");
            receipt.getList("DeletedDocItems").add(document().getList("DocItems").get(0));
            // saved held, as ReceiptDbProxy.saveDocument does, then activated after the print (activateReceipt)
            ProductRef2 id = db.saveDocumentWithDate(receipt).getRef("DocId");
            // Posting with an empty lot batch list and a null second argument activates the held
            // receipt.
            db.postDocument(new ReceiptSource(id, "", false, null), null, new java.util.ArrayList<ReceiptLotBatch>());
        }
        // the main window's receipt list, as PosApplication reads it, and with empty patterns
        for (RecordCursor list : new RecordCursor[] {db.readNonCancelReceipts(from, DateUtils.now(), null, null, null, null),
                db.readReceiptList(0, from, DateUtils.now(), "", "", null)}) {
            List<String> numbers = new java.util.ArrayList<String>();
            while (list.next()) {
                numbers.add(list.getRecord().getString("DocNumber"));
                assertEquals(0, new BigDecimal("9.99").compareTo(list.getRecord().getDecimal("TotalBrutto")));
                assertEquals(1, list.getRecord().getInteger("CashRegisterId").intValue());
            }
            list.close();
            // Sorted before comparing, so neither cursor's order matters.
            numbers.sort(null);
            assertEquals(List.of("PAR/7", "PAR/8"), numbers);
        }
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmSaleRemote", "sa", "")) {
            // The test expects one text of kind 75 per saved receipt, from the line Description,
            // making two in all.
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM TekstDok WHERE Znaczenie = 75");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
        db.close();
    }

    @Test
    void storesCancelledReceiptsAndReturnsThroughTheReceiptProxy(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmCancel");
        ReceiptDbProxy receipts = new ReceiptDbProxy(db, java.util.concurrent.Executors.newSingleThreadExecutor());
        PrintableDocumentHandle cancelled = new PrintableDocumentHandle(document());
        // Stores the helper's document as a cancelled receipt. The handle then holds the save
        // result whose DocId is read below.
        receipts.saveCancelledDocument(cancelled, 0, RelatedDocumentKind.RECEIPT, false);
        int cancelledId = ids.getIntValue(cancelled.getSaveResult().getRef("DocId"));
        // a return to that receipt
        DataMap refund = document();
        // The return points at the cancelled receipt through OriginalReceiptId.
        refund.put("OriginalReceiptId", ids.createIntIdentifier(cancelledId));
        refund.put("TotalNetto", new BigDecimal("6.00"));
        RefundableSale sale = new RefundableSale(refund);
        receipts.saveReturn(sale);
        int refundId = ids.getIntValue(sale.getSaveResult().getRef("DocId"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmCancelRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT TypDok FROM Dok WHERE DokId = " + cancelledId);
            assertTrue(rs.next());
            // The cancelled receipt is stored as type 59 and the return as type 8. A Zaleznosc row
            // links the return to the cancelled receipt through PoprzedniDokId.
            assertEquals(59, rs.getInt(1));
            rs = con.createStatement().executeQuery("SELECT D.TypDok, Z.PoprzedniDokId FROM Dok D JOIN Zaleznosc Z ON Z.DokId = D.DokId"
                    + " WHERE D.DokId = " + refundId);
            assertTrue(rs.next());
            assertEquals(8, rs.getInt(1));
            assertEquals(cancelledId, rs.getInt(2));
        }
        db.close();
    }

    @Test
    void writesADomesticRelease(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmRelease");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmReleaseRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Towar (Nazwa, CenaEw, Aktywny) VALUES ('Woda', 2.00, 1)");
        }
        DataMap doc = document();
        // a line deleted before the save: the release is written anew, still a release
        doc.getList("DeletedDocItems").add(document().getList("DocItems").get(0));
        // domesticRelease returns the saved record, whose DocId is queried directly below.
        int docId = ids.getIntValue(db.domesticRelease(doc).getRef("DocId"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmReleaseRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT TypDok, (SELECT COUNT(*) FROM PozDok P WHERE P.DokId = D.DokId)"
                    + " FROM Dok D WHERE DokId = " + docId);
            rs.next();
            // Type 10 with exactly one PozDok row: the helper's single line is written once, and
            // the deleted line is not.
            assertEquals(10, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
        db.close();
    }

    @Test
    void storesAnExternalReleaseWithItsPayInThroughTheReceiptProxy(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmReleasePayIn");
        PrintableDocumentHandle release = new PrintableDocumentHandle(document());
        unnamed.PayInDocument payIn = new unnamed.PayInDocument(payIn());
        // Saves both documents and fills each handle's save result. Their DocIds are read below.
        new ReceiptDbProxy(db, java.util.concurrent.Executors.newSingleThreadExecutor()).saveDocumentWithRelated(release, payIn);
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmReleasePayInRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT TypDok, Razem FROM Dok WHERE DokId IN ("
                    + ids.getIntValue(release.getSaveResult().getRef("DocId")) + ", " + ids.getIntValue(payIn.getSaveResult().getRef("DocId")) + ") ORDER BY DokId");
            // Ordering by DokId expects the release, type 5, first and the pay-in, type 54,
            // second. The second row's Razem is the 50.00 pay-in.
            assertTrue(rs.next() && rs.getInt(1) == 5 && rs.next() && rs.getInt(1) == 54);
            assertEquals(0, new BigDecimal("50").compareTo(rs.getBigDecimal(2)));
        }
        db.close();
    }

    @Test
    void readsAndChangesTheStockOfTheTillsWarehouse(@TempDir Path dir) throws Exception {
        // Set before open, so the till row is seeded with MagId 2.
        warehouse = 2;
        MainDbController db = open(dir, "pcmStock");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmStockRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Towar (Nazwa, CenaDet, Aktywny) VALUES ('Woda', 4.50, 1)");
            // The product's stock of 10 is kept in warehouse 2 only.
            con.createStatement().executeUpdate("INSERT INTO IsTw (MagId, StanMag, TowId) VALUES (2, 10, 1)");
            assertEquals(0, new BigDecimal("10").compareTo(db.getAvailability(ids.createIntIdentifier(1)).toBigDecimal()));
            // With true, the -3 is written to the stock: 10 + (-3) = 7, as checked below in the
            // single IsTw row.
            db.checkAvailability(ids.createIntIdentifier(1), unnamed.AmountFactory.of(new BigDecimal("-3")), true);
            ResultSet rs = con.createStatement().executeQuery("SELECT MagId, StanMag FROM IsTw");
            // the till's warehouse, and no other
            assertTrue(rs.next() && rs.getInt(1) == 2);
            assertEquals(0, new BigDecimal("7").compareTo(rs.getBigDecimal(2)));
            assertTrue(!rs.next());
        }
        db.close();
    }

    @Test
    void makesAnInvoiceOfAReceipt(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmInvoice");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmInvoiceRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Dok (TypDok, NrDok, Data, Razem, UzId, Aktywny) VALUES (21, 'PAR 7', CURRENT_TIMESTAMP, 7.38, 1, 1)");
        }
        DataMap invoice = document();
        invoice.put("DateOfIssue", DateUtils.now().toTimestamp());
        // ReceiptId 1 names the receipt row just inserted.
        invoice.put("ReceiptId", ids.createIntIdentifier(1));
        int invoiceId = ids.getIntValue(db.createInvoiceForReceipt(invoice).getRef("InvoiceId"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmInvoiceRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT TypDok, Opcja3 FROM Dok WHERE DokId = " + invoiceId);
            rs.next();
            assertEquals(36, rs.getInt(1));
            // The test expects type 36 with Opcja3 1 for an invoice made from a receipt.
            assertEquals(1, rs.getInt(2));
            // the invoice names its receipt (text 29)
            rs = con.createStatement().executeQuery("SELECT Tekst FROM TekstDok WHERE Znaczenie = 29 AND DokId = " + invoiceId);
            assertTrue(rs.next());
            assertEquals("1", rs.getString(1));
        }
        db.close();
    }

    /**
     * Builds schedule 5 for product 1 at 4.99 in all four price columns, valid from the epoch
     * until one day after changed. Its Zmiana is changed, the time that decides which copy
     * writePriceSchedule keeps.
     */
    private DataMap schedule(long changed) {
        DataMap price = new DataMap();
        price.put("HarmId", ids.createIntIdentifier(5));
        price.put("TowId", ids.createIntIdentifier(1));
        for (String c : new String[] {"CenaDet", "CenaHurt", "CenaDod", "CenaNoc"}) {
            price.put(c, new BigDecimal("4.99"));
        }
        price.put("Inne", Integer.valueOf(0));
        DataList prices = new DataList(ValueType.STRUCT);
        prices.add(price);
        DataMap s = new DataMap();
        s.put("HarmId", ids.createIntIdentifier(5));
        s.put("HarmTyp", Integer.valueOf(0));
        s.put("Nazwa", "Promocja");
        s.put("Opcje", "0");
        s.put("Aktywny", Integer.valueOf(1));
        s.put("Uwzgledniony", Integer.valueOf(0));
        s.put("Zmiana", new java.util.Date(changed));
        s.put("WaznyOd", new java.util.Date(0));
        // 86400000 ms is one day.
        s.put("WaznyDo", new java.util.Date(changed + 86400000L));
        s.put("HarmCeny", prices);
        return s;
    }

    /**
     * Returns the Zmiana of the first row of readPriceSchedules; each test database holds a single
     * schedule.
     */
    private static long changed(PcmDbController remote) throws Exception {
        RecordCursor rows = remote.readPriceSchedules();
        assertTrue(rows.next());
        long changed = rows.getRecord().getDate("Zmiana").getTime();
        rows.close();
        return changed;
    }

    @Test
    void keepsTheNewerPriceSchedule(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmSchedule");
        PcmDbController remote = db.getRemoteController();
        long now = System.currentTimeMillis();
        // Writes the schedule stamped now, then a copy stamped one minute earlier.
        remote.writePriceSchedule(schedule(now));
        remote.writePriceSchedule(schedule(now - 60000L));
        // an older copy leaves the stored schedule as it is, a newer one replaces it
        assertEquals(now, changed(remote));
        // A copy stamped one minute later than now.
        remote.writePriceSchedule(schedule(now + 60000L));
        assertEquals(now + 60000L, changed(remote));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmScheduleRemote", "sa", "")) {
            // Product 1 now exists, so reading the schedule meets a product row that also has a
            // Nazwa.
            con.createStatement().executeUpdate("INSERT INTO Towar (Nazwa, Aktywny) VALUES ('Woda', 1)");
        }
        // the schedule's own Nazwa, not its product's (Towar.Nazwa comes after HarmWpis.*)
        assertEquals("Promocja", remote.readPriceSchedule(ids.createIntIdentifier(5)).getString("Nazwa"));
        db.close();
    }

    @Test
    void refusesLotsOnThisDatabase(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmLots");
        // lots are not kept in the back-office database
        assertThrows(DatabaseException.class, () -> db.getBatch(ids.createIntIdentifier(1), null, false));
        assertThrows(DatabaseException.class, () -> db.findLots(new ProductRef2[] {ids.createIntIdentifier(1)}));
        // Set by the two-argument open.
        assertTrue(db.isWorkOnlyRemote());
        db.close();
    }

    @Test
    void readsAProductAndWritesItBack(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmProductRecord");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmProductRecordRemote", "sa", "")) {
            // Opis4 '@AR18' is expected to read as CustomerAge 18 and to stay unchanged in the row
            // after the write-back.
            con.createStatement().executeUpdate("INSERT INTO Towar (Aktywny, Nazwa, Kod, CenaDet, Stawka, Opis4) VALUES (1, 'Mleko', '590', 3.50, 23, '@AR18')");
            // the till reads the products of its warehouse (Kasa.MagId 1)
            con.createStatement().executeUpdate("INSERT INTO IsTw (MagId, StanMag, TowId) VALUES (1, 5, 1)");
            // One extra barcode. Together with the product's own code, the record is expected to
            // hold two Barcodes.
            con.createStatement().executeUpdate("INSERT INTO KodDod (TowId, Kod, IleWKodzie, Kolejnosc) VALUES (1, '5901', 6, 1)");
        }
        DataRecord product = db.readRecord(ids.createIntIdentifier(1));
        assertEquals("Mleko", product.getString("Name"));
        assertEquals(2, product.getList("Barcodes").size());
        assertEquals(18, product.getInteger("CustomerAge").intValue());
        // The read record becomes a map and only Name changes. The KodDod count staying at 1 shows
        // the extra barcode is not duplicated by the write-back.
        DataMap changed = RecordUtils.toMap(product);
        changed.put("Name", "Mleko 2%");
        db.productWrite(changed);
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmProductRecordRemote", "sa", "")) {
            ResultSet rs = con.createStatement().executeQuery("SELECT T.Nazwa, T.Opis4, (SELECT COUNT(*) FROM KodDod) FROM Towar T");
            assertTrue(rs.next());
            assertEquals("Mleko 2%", rs.getString(1));
            assertEquals("@AR18", rs.getString(2));
            assertEquals(1, rs.getInt(3));
        }
        db.close();
    }

    @Test
    void synchronizesUnitsAndProductsUnderTheStart(@TempDir Path dir) throws Exception {
        // Opened without remote-only work, so the synchronization fills the local copy.
        MainDbController db = open(dir, "pcmSync", true);
        MainDbController.setWriting(false);
        PrivilegeController.initPrivileges();
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmSyncRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO JM (Nazwa, Precyzja) VALUES ('szt', 0)");
            // The two products' Zmiana values differ. The later one is expected as the stored
            // Towar mark, written as 14 digits.
            con.createStatement().executeUpdate("INSERT INTO Towar (Aktywny, Nazwa, Kod, Stawka, Zmiana) VALUES"
                    + " (1, 'Mleko', '590', 23, '2026-12-01 10:00:00'), (1, 'Woda', '591', 23, '2026-12-02 10:00:00')");
        }
        // The first synchronization runs before the full one.
        db.runFirstSynchronization(new Callback("Pierwsza synchronizacja"));
        // the start's CacheMode.NONE does not limit the products that the full synchronization reads
        db.runFullSynchronization(new Callback("Synchronizacja"));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmSyncLocal", "sa", "")) {
            // The unit inserted on the remote appears locally under the same JMId 1.
            ResultSet rs = con.createStatement().executeQuery("SELECT Nazwa FROM JM WHERE JMId = 1");
            assertTrue(rs.next());
            assertEquals("szt", rs.getString(1));
            // both products, with their ids; the last one's change time is kept
            rs = con.createStatement().executeQuery("SELECT Nazwa FROM Towar WHERE TowId = 2");
            assertTrue(rs.next());
            assertEquals("Woda", rs.getString(1));
            rs = con.createStatement().executeQuery("SELECT ParWartosc FROM Konfig WHERE ParGrupa = 'POSSynchronizacja' AND ParNazwa = 'Towar'");
            assertTrue(rs.next());
            assertEquals("20261202100000", rs.getString(1));
        }
        // the local copy keeps no stock rows, and still reads its products when the remote is away
        assertEquals("Woda", db.getLocalController().findProduct(ids.createIntIdentifier(2), false).getString("Name"));
        db.close();
    }

    @Test
    void readsAProductAtThePriceOfItsSchedule(@TempDir Path dir) throws Exception {
        // Set before open, so the ini is written with IsHarmonogramOnPcm72ON=Y for this test only.
        schedules = "Y";
        MainDbController db = open(dir, "pcmProductSchedule");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmProductScheduleRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO Towar (Aktywny, Nazwa, Kod, CenaDet, Stawka) VALUES (1, 'Mleko', '590', 3.50, 23)");
            con.createStatement().executeUpdate("INSERT INTO IsTw (MagId, StanMag, TowId) VALUES (1, 5, 1)");
            // Schedule 5 is valid from one day ago to one day ahead, so it applies now.
            con.createStatement().executeUpdate("INSERT INTO HarmWpis (HarmId, HarmTyp, Nazwa, Aktywny, Uwzgledniony, WaznyOd, WaznyDo, Zmiana)"
                    + " VALUES (5, 1, 'Promocja', 1, 0, DATEADD('DAY', -1, CURRENT_TIMESTAMP), DATEADD('DAY', 1, CURRENT_TIMESTAMP), CURRENT_TIMESTAMP)");
            con.createStatement().executeUpdate("INSERT INTO HarmCeny (HarmId, TowId, CenaDet, CenaHurt, CenaDod, CenaNoc) VALUES (5, 1, 2.99, 2.99, 2.99, 2.99)");
        }
        // Price1Netto reads the schedule's 2.99, not the product's CenaDet of 3.50.
        assertEquals(0, new BigDecimal("2.99").compareTo(db.readRecord(ids.createIntIdentifier(1)).getDecimal("Price1Netto")));
        // the schedule's price carries its product's name, not the schedule's
        DataRecord schedule = (DataRecord) db.getCachedTableInfo().get(0);
        assertEquals("Mleko", ((DataRecord) schedule.getList("Products").get(0)).getString("ProductName"));
        db.close();
    }
}
