package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import unnamed.AppContext;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataList;
import unnamed.DatabaseException;
import unnamed.RecordCursor;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.LoginAction;
import unnamed.LoginResult;
import unnamed.Logger;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// The POS database controller as the factory makes it and the services use it: through DataAccess2.
class PosPremiumControllerTest {

    static IdentifierFactory ids;
    static DataAccess2 access;
    static Connection sql;

    static String url(String db) {
        return "jdbc:mssql-h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    static Connection schema(String db) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection(url(db), "sa", "pos");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 1)");
        con.createStatement().executeUpdate("INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1)");
        return con;
    }

    static Config config(Path dir, String section, String db, String more) throws Exception {
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, (more + "[" + section + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url(db)
                + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        return ConfigLoader.load(ini.toString(), "Application", "UserConfig");
    }

    @BeforeAll
    static void open(@TempDir Path dir) throws Exception {
        sql = schema("ppc");
        // the program hands its identifier factory to the POS-database DAOs at start-up (PosApplication.start)
        ids = IdentifierFactories.create();
        Method handOn = PosApplication.class.getDeclaredMethod("handOnIds", IdentifierFactory.class, Logger.class);
        handOn.setAccessible(true);
        handOn.invoke(null, ids, AppContext.getLogger());
        PrivilegeController.initPrivileges();
        access = PosPremiumControllerFactory.create(config(dir, "LocalDatabase", "ppc", ""), false, "POS1", new Callback());
    }

    static DataMap operator(String name) {
        DataMap op = new DataMap();
        op.put("OperatorId", ids.createNullIdentifier());
        op.put("RoleKey", "");
        op.put("Name", name);
        op.put("FamilyName", "Nowak");
        op.put("Description", "");
        op.put("CashierNumber", Integer.valueOf(7));
        op.put("Identifier", name.toLowerCase());
        op.put("EncodedPassword", "");
        op.put("PrepaidUserNew", "");
        op.put("PrepaidPasswordNew", "");
        op.put("PosId", access.getStation());
        op.put("IsDeleted", Boolean.FALSE);
        op.put("IsOffline", Boolean.FALSE);
        return op;
    }

    @Test
    void writesAndReadsAUnitThroughDataAccess2() throws Exception {
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        unit.put("IsDeleted", Boolean.FALSE);
        DataRecord saved = access.saveUnit(unit);
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        assertEquals(1, ids.getIntValue(access.getStation()));
    }

    @Test
    void registersThePosAndRefusesAStationOfTypeTwo() throws Exception {
        access.selectPos("", "KASA2", 2);
        assertEquals(2, access.getPosNumber());
        sql.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('ADMIN', 9, 1, 2)");
        assertThrows(DatabaseException.class, () -> access.selectPos("", "ADMIN", 9));
        access.selectPos("", "POS1", 1);
    }

    @Test
    void startsTheUpdateThreadOutsideLocalSyncMode() throws Exception {
        access.startSyncThreads(null, null);
        access.runFirstSynchronization(new Callback());
        // without a local database there is no full synchronization and the clocks agree
        assertFalse(access.runFullSynchronization(new Callback()));
        assertTrue(access.isClockInSync());
    }

    @Test
    void logsInTheCashierAndClosesTheShift() throws Exception {
        ProductRef2 op = access.writeOperator(operator("Anna")).getRef("OperatorId");
        DataRecord shift = access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        assertTrue(shift.hasValue("ShiftId"));
        assertEquals(Integer.valueOf(3), access.closeShiftWithDocument(op, false, null).getInteger("ShiftStatus"));
    }

    @Test
    void logsAWorkEventOncePerDayAndKind() throws Exception {
        ProductRef2 op = ids.createIntIdentifier(42);
        FlagPair start = (FlagPair) access.recordOperatorWorkTime(op, false);
        assertTrue(start.isLogged());
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, false)).isRefused());
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, true)).isLogged());
    }

    static DataMap record(Object... pairs) {
        DataMap r = new DataMap();
        for (int i = 0; i < pairs.length; i += 2) {
            r.put((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    @Test
    void keepsPosSettingsAndTheEncodedExchangePassword() throws Exception {
        access.putSetting("", "Drukarka", "Port", "COM2");
        assertEquals("COM2", access.getSetting("", "Drukarka", "Port"));
        access.setExchangePassword("tajne");
        assertEquals("tajne", access.getExchangePassword());
        ResultSet rs = sql.createStatement().executeQuery("SELECT Value FROM Settings WHERE Name = 'ExchangePassword'");
        assertTrue(rs.next());
        assertFalse("tajne".equals(rs.getString(1)));
    }

    @Test
    void writesDictionariesCurrencyPaymentFormAndVatRate() throws Exception {
        DataRecord eur = access.writeCurrency(record("CurrencyId", ids.createNullIdentifier(), "Name", "EUR", "Code", "EUR", "ExternalId", "",
                "Rate", new BigDecimal("4.3"), "IsDefaultCurrency", Boolean.FALSE, "IsPayoutAllowed", Boolean.TRUE,
                "Creation", new java.util.Date()));
        assertEquals("EUR", access.getCurrencyByRet(eur.getRef("CurrencyId")).getString("Name"));
        DataRecord card = access.writePaymentForm(record("PaymentFormId", ids.createNullIdentifier(), "Name", "Karta",
                "IsChangeAllowed", Boolean.FALSE, "Type", Integer.valueOf(2), "IsAuthorization", Boolean.FALSE));
        assertEquals("Karta", access.readPaymentForm(card.getRef("PaymentFormId")).getString("Name"));
        DataRecord vat = access.writeVatRate(record("VatRateId", ids.createNullIdentifier(), "IsTaxFree", Boolean.FALSE,
                "Value", new BigDecimal("23")));
        assertEquals(0, new BigDecimal("23").compareTo(access.getVatRate(vat.getRef("VatRateId")).getDecimal("Value")));
        assertTrue(access.deletePaymentFormById(card.getRef("PaymentFormId")).getBoolean("IsDeleted"));
    }

    @Test
    void writesReadsAndDeletesAProductGroup() throws Exception {
        DataRecord group = access.productGroupWrite(record("ProductGroupId", ids.createNullIdentifier(), "Name", "Napoje",
                "IsDeleted", Boolean.FALSE));
        ProductRef2 id = group.getRef("ProductGroupId");
        assertEquals("Napoje", access.loadProductGroup(id).getString("Name"));
        access.productGroupDeleteById(id);
        assertEquals(Integer.valueOf(0), access.loadProductGroup(id).getInteger("IsActive"));
    }

    @Test
    void writesOperatorProfilesAndDeactivatesAnOperator() throws Exception {
        access.writeOperatorProfile(record("Name", "Kierownik", "Type", Integer.valueOf(2)));
        RecordCursor profiles = access.readOperatorProfiles();
        assertTrue(profiles.next());
        ProductRef2 op = access.writeOperator(operator("Ewa")).getRef("OperatorId");
        assertTrue(access.deleteOperatorById(op).getBoolean("IsDeleted"));
    }

    @Test
    void savesTheDailyFiscalReport() throws Exception {
        DataList vat = new DataList(ValueType.STRUCT);
        vat.add(record("IsVatRateTaxFree", Boolean.FALSE, "VatRateValue", new BigDecimal("23"),
                "BruttoValue", new BigDecimal("123"), "VatValue", new BigDecimal("23")));
        java.util.Date day = new java.util.Date(1700000000000L);
        access.saveFiscalReport(record("FiscalReportId", Integer.valueOf(0), "ReportDate", day,
                "FiscalReportNumber", Integer.valueOf(1), "ReceiptCount", Integer.valueOf(4), "ExternalId", "",
                "FiscalValues", vat));
        assertEquals(day.getTime(), access.getLastFiscalReportDate().toDate().getTime());
    }

    @Test
    void writesCardFormatsAndOnlyDiscountLevelsBelowTen() throws Exception {
        access.writeCustomerCardFormat(record("CustomerCardFormatId", ids.createNullIdentifier(), "Name", "Stały klient",
                "Mask", "29XXXXXXXXXX", "Code", "", "Discount", "5", "Prefix", "29", "Date", "", "CodeType", 1, "Control", ""));
        RecordCursor formats = access.getCardFormats();
        assertTrue(formats.next());
        assertEquals("29", formats.getRecord().getString("Prefix"));
        DataRecord level = access.writeDiscountLevel(record("DiscountLevelId", ids.createNullIdentifier(),
                "LevelNumber", 2, "DiscountValue", new BigDecimal("7.5")));
        assertEquals(0, new BigDecimal("7.5").compareTo(access.getDiscountLevel(level.getRef("DiscountLevelId")).getDecimal("DiscountValue")));
        // level numbers from 10 up are not written
        assertEquals(null, access.writeDiscountLevel(record("DiscountLevelId", ids.createNullIdentifier(),
                "LevelNumber", 10, "DiscountValue", BigDecimal.ONE)));
    }

    @Test
    void writesFindsBlocksAndDeletesAProductCard() throws Exception {
        DataList barcodes = new DataList(ValueType.STRUCT);
        barcodes.add(record("Code", "5907777", "NormalizedCode", "5907777", "Multiplier", BigDecimal.ONE,
                "PriceLevel", 1, "ProductName", "Kawa"));
        DataMap product = record("ProductId", ids.createNullIdentifier(), "Name", "Kawa", "VatRateId", ids.createIntIdentifier(1),
                "UnitNameId", ids.createIntIdentifier(1), "ProductGroupId", ids.createIntIdentifier(1), "Type", 0,
                "PriceModifyLevel", 0, "IsExisable", 0, "PKWIU", "", "Creation", new java.util.Date(),
                "LastUpdate", new java.util.Date(), "Barcodes", barcodes, "DefaultBarcode", "5907777", "PackageId", ids.createNullIdentifier());
        for (int i = 1; i <= 4; i++) {
            product.put("Price" + i + "Brutto", new BigDecimal("12.50"));
        }
        ProductRef2 id = access.productWrite(product).getRef("ProductId");
        assertEquals(ids.getIntValue(id), ids.getIntValue(access.findProducts("5907777", false)[0]));
        access.saveBlockedProducts(new HashSet<>(Arrays.asList(id)));
        assertEquals(ids.getIntValue(id), ids.getIntValue(access.loadBlockedProducts().iterator().next()));
        access.productDeleteById(id);
        assertEquals(0, access.findProducts("5907777", false).length);
    }
}
