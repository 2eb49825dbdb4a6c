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
import unnamed.CacheMode;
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
import unnamed.DateUtils;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.RecordCursor;
import unnamed.RequestStatus;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// The failover facade over the remote, local and backup controllers that the factory makes.
class MainDbControllerTest {

    private final IdentifierFactory ids = IdentifierFactories.create();
    private Config config;

    private static String section(String name, String url) {
        return "[" + name + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=\nMaxCursors=10\nRefresh=1\n";
    }

    // Remote and local databases named after the test, cash desk POS1; started, remote only.
    private MainDbController open(Path dir, String name) throws Exception {
        MainDbController db = open(dir, name, false);
        db.setWorkOnlyRemote(null);
        return db;
    }

    private MainDbController open(Path dir, String name, boolean remoteAndLocal) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        String remoteUrl = "jdbc:mssql-h2:mem:" + name + "Remote;DB_CLOSE_DELAY=-1";
        String localUrl = "jdbc:mssql-h2:mem:" + name + "Local;DB_CLOSE_DELAY=-1";
        for (String url : new String[] {remoteUrl, localUrl}) {
            try (Connection con = DriverManager.getConnection(url, "sa", "")) {
                SchemaLoader.load(con, "pcm72.sql");
                con.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, MagId, Numer, Nazwa, Aktywny) VALUES (1, 1, 3, 'POS1', 1)");
                con.createStatement().executeUpdate("INSERT INTO Vat (Stawka) VALUES (23)");
            }
        }
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, (section("Database", remoteUrl) + section("LocalDatabase", localUrl)
                + "[Application]\nIsHarmonogramOnPcm72ON=N\n").getBytes("UTF-8"));
        config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        MainDbController db = PcmDbControllerFactory.create(config, new Logger(java.util.logging.Logger.getLogger("pcm72")),
                "POS1", ids, DateUtils.now(), false, false, false, 0);
        db.startSyncThreads(CacheMode.NONE, null);
        return db;
    }

    @Test
    void startsWritesAndReadsAUnitAndCloses(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmUnit");
        DataAccess2 access = db;
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        DataRecord saved = access.saveUnit(unit);
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        db.close();
    }

    @Test
    void readsVatRatesAndRefusesToWriteThem(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmVat");
        assertEquals(23, db.getVatRate(ids.createIntIdentifier(23)).getDecimal("Value").intValue());
        DataMap vat = new DataMap();
        vat.put("VatRateId", ids.createNullIdentifier());
        vat.put("Value", new BigDecimal("8"));
        // the remote write goes to saveSSDocument, not supported on this database
        assertThrows(DatabaseException.class, () -> db.writeVatRate(vat));
        db.close();
    }

    @Test
    void keepsProgramSettings(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmSettings");
        AppSettings.setConfig(config);
        assertTrue(db.setConfigValue(null, "Application", "KasPar", "Y"));
        assertEquals("Y", db.getConfigValue(null, "Application", "KasPar"));
        db.close();
    }

    @Test
    void remoteDatabaseGetsTheDefaultCurrency(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmDefaults");
        assertEquals("PLN", db.getCurrencyByRet(ids.createIntIdentifier(1)).getString("Code"));
        db.close();
    }

    @Test
    void writesAPayIn(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmPayIn");
        DataMap payIn = new DataMap();
        payIn.put("DocId", ids.createNullIdentifier());
        payIn.put("DocType", "PayIn");
        payIn.put("TransferDirection", "in");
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
        DataRecord saved = db.writeCashTransfer(payIn);
        assertTrue(!saved.getRef("DocId").isNull());
        db.close();
    }

    @Test
    void answersTheRemotePeriodReportRequest(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmPeriod");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmPeriodRemote", "sa", "")) {
            con.createStatement().executeUpdate("INSERT INTO KasPar (KasaId, ParNazwa, ParWartosc)"
                    + " VALUES (1, 'WYKONAJ_RAPORT_OKRESOWY', '20261201;20261201;20261210;p;REQ')");
            DataRecord report = db.getRemotePeriodReportData();
            assertTrue(report.getBoolean("IsFull").booleanValue());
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
            con.createStatement().executeUpdate("INSERT INTO Uzytkownik (Identyfikator, Nazwisko, NrKasjera, Rola, Aktywny)"
                    + " VALUES ('jan', 'Kowalski', 1, 0, 1), ('ola', 'Nowak', 2, 0, 0)");
        }
        RecordCursor operators = db.loadOperators();
        assertTrue(operators.next());
        assertEquals("jan", operators.getRecord().getString("Identyfikator"));
        assertTrue(!operators.next());
        operators.close();
        db.close();
    }

    @Test
    void readsTheShiftStatusOfAnOperator(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmShift");
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmShiftRemote", "sa", "")) {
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
        customer.put("TaxId", "5260001246");
        DataRecord saved = db.saveCustomer(customer);
        assertEquals("5260001246", db.readCustomer(saved.getRef("CustomerId"), false).getString("TaxId"));
        db.close();
    }

    @Test
    void writesAndReadsADiscountLevel(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmDiscount");
        DataMap level = new DataMap();
        level.put("DiscountLevelId", ids.createNullIdentifier());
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
        category.put("CategoryValues", new DataList(ValueType.STRUCT));
        DataRecord saved = db.writeCategory(category);
        assertEquals("Kolor", db.readCategory(saved.getRef("CategoryId")).getString("Name"));
        db.close();
    }

    @Test
    void fallsBackToLocalAndReconnects(@TempDir Path dir) throws Exception {
        MainDbController db = open(dir, "pcmFailover", true);
        List<ConnectionType> modes = new CopyOnWriteArrayList<ConnectionType>();
        db.addConnectListener((ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onConnectionChanged")) {
                        modes.add((ConnectionType) a[0]);
                    }
                    return null;
                }));
        db.setRemoteConnection(false);
        assertEquals(ConnectionType.DbLocal, modes.get(0));
        try (Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:pcmFailoverLocal", "sa", "")) {
            // the time the link broke is kept in the local Konfig
            ResultSet rs = con.createStatement().executeQuery("SELECT ParWartosc FROM Konfig WHERE ParGrupa = 'PosPolaczenie'");
            assertTrue(rs.next() && rs.getString(1).length() == 14);
        }
        // the reconnect task finds the remote database answering and switches back
        for (int i = 0; i < 100 && modes.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(ConnectionType.DbRemoteAndLocal, modes.get(1));
        db.close();
    }
}
