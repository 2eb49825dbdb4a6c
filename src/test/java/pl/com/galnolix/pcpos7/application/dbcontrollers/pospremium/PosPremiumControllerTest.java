/*
 * Integration tests of the POS-database controller that PosPremiumControllerFactory builds, driven
 * through the DataAccess2 interface and the services layered on it. A single in-memory pos72
 * database named "ppc" is created once in open(), together with an ini file, the identifier
 * factory handed to the DAOs, the privileges and AppSettings. Most tests then write through the
 * shared `access` controller and check rows over the raw `sql` connection to the same database, so
 * their rows accumulate in one database regardless of test order. Two-database tests build a Local
 * and Central pair with their own controller, call startSyncThreads before the synchronization
 * rounds, and close that controller at the end. The record, list, receipt, product, customer and
 * operator helpers build the DataMap shapes the controller reads.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import pl.com.galnolix.pos72db.DbLibDocument;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.AppContext;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DataMap;
import unnamed.DataList;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.FiscalReportLine;
import unnamed.PayInDocument;
import unnamed.PrintableDocumentHandle;
import unnamed.DataRequest;
import unnamed.ProductQuery;
import unnamed.LotDataService;
import unnamed.LotEntry;
import unnamed.ReceiptDbProxy;
import unnamed.ReceiptLotBatch;
import unnamed.RefundableSale;
import unnamed.ReturnDocumentHandle;
import unnamed.ReceiptSource;
import unnamed.DatabaseException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.LoginAction;
import unnamed.LoginResult;
import unnamed.Logger;
import unnamed.ProductRef2;
import unnamed.ProductSource;
import unnamed.RecipeTemplateList;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// The POS database controller as the factory makes it and the services use it: through DataAccess2.
class PosPremiumControllerTest {

    /**
     * The identifier factory shared by the tests and, through handOnIds, by the controller's DAOs,
     * so identifiers made here and those returned by the controller come from the same factory.
     */
    static IdentifierFactory ids;
    /**
     * The controller over the "ppc" database, made once in open() and closed in close(); every
     * test that does not build its own controller shares it, including its selected POS and
     * logged-in operators.
     */
    static DataAccess2 access;
    /**
     * Direct JDBC connection to "ppc", used to seed rows and to check what the controller wrote;
     * it stays open for the whole class.
     */
    static Connection sql;

    /**
     * The URL carries DB_CLOSE_DELAY=-1, which in H2 keeps an in-memory database alive after its
     * last connection closes; this is what lets the many separate connections opened below, and
     * the controller's own, see the same data under one name.
     */
    static String url(String db) {
        return "jdbc:mssql-h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * Builds a DataMap from alternating key and value arguments, e.g. record("Name", "szt",
     * "Precission", 0) gives two entries; an odd argument count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1], and a non-String key throws
     * ClassCastException.
     */
    static DataMap record(Object... pairs) {
        DataMap r = new DataMap();
        for (int i = 0; i < pairs.length; i += 2) {
            r.put((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    /**
     * Wraps the given records in a STRUCT list; called with no arguments it gives the empty lists
     * used for BillInfo and Barcodes.
     */
    static DataList list(DataRecord... rows) {
        DataList l = new DataList(ValueType.STRUCT);
        for (DataRecord r : rows) {
            l.add(r);
        }
        return l;
    }

    /**
     * Creates the named database with the pos72 schema and seeds one Pos row, POS1 with number 1
     * and type 1, plus one PosGroup; the controllers are made for "POS1", and the station is later
     * asserted to be 1.
     */
    static Connection schema(String db) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        // The returned connection is only kept for "ppc"; for the Local, Central and ppcStock
        // databases it is discarded, and their data lives on through DB_CLOSE_DELAY.
        Connection con = DriverManager.getConnection(url(db), "sa", "pos");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 1)");
        con.createStatement().executeUpdate("INSERT INTO PosGroup (Name, IsActive) VALUES ('Kasy', 1)");
        return con;
    }

    /**
     * Writes pcpos.ini into the given folder: the `more` text first, then the named section
     * pointing at the in-memory database. For example, config(dir, "LocalDatabase", "ppc", "")
     * yields one [LocalDatabase] section with the ppc URL, UserName=sa and SerialNo=pos. Any
     * `more` text must end in a newline so the section header starts its own line, which every
     * caller's string does.
     */
    static Config config(Path dir, String section, String db, String more) throws Exception {
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, (more + "[" + section + "]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url(db)
                + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        // The ini file is parsed at once, so the temporary folder only has to exist during this
        // call and the controller creation that follows.
        return ConfigLoader.load(ini.toString(), "Application", "UserConfig");
    }

    @BeforeAll
    static void open(@TempDir Path dir) throws Exception {
        sql = schema("ppc");
        // the program hands its identifier factory to the POS-database DAOs at start-up (PosApplication.start)
        ids = IdentifierFactories.create();
        // handOnIds is private and static: getDeclaredMethod finds it, setAccessible lifts the
        // access check, and invoke with a null target calls it. A renamed method or changed
        // parameter list makes the lookup throw NoSuchMethodException, so every test fails in
        // set-up.
        Method handOn = PosApplication.class.getDeclaredMethod("handOnIds", IdentifierFactory.class, Logger.class);
        handOn.setAccessible(true);
        handOn.invoke(null, ids, AppContext.getLogger());
        PrivilegeController.initPrivileges();
        Config config = config(dir, "LocalDatabase", "ppc", "");
        // The same Config object is registered in AppSettings both as config and as settings
        // before the factory runs.
        AppSettings.setConfig(config);
        AppSettings.setSettings(config);
        // "POS1" names the Pos row that schema() seeded, which is why getStation later yields
        // identifier 1.
        access = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
    }

    @AfterAll
    static void close() {
        // Only the shared controller is closed; the `sql` connection and the in-memory database
        // stay until the JVM ends.
        access.close();
    }

    /**
     * An operator record with a null OperatorId; callers read the stored operator's id back from
     * the returned record with getRef. The family name is always Nowak, so the receipt export
     * expects the cashier "Iza Nowak", and PosId is the shared controller's current station.
     */
    static DataMap operator(String name) {
        return record("OperatorId", ids.createNullIdentifier(), "RoleKey", "", "Name", name, "FamilyName", "Nowak",
                "Description", "", "CashierNumber", 7, "Identifier", name.toLowerCase(), "EncodedPassword", "",
                "PrepaidUserNew", "", "PrepaidPasswordNew", "", "PosId", access.getStation(), "IsDeleted", false, "IsOffline", false);
    }

    @Test
    void writesAndReadsAUnitThroughDataAccess2() throws Exception {
        // The unit gets a new id on save, and getUnit with that id returns the same name;
        // "Precission" is the key as the controller reads it.
        DataRecord saved = access.saveUnit(record("UnitNameId", ids.createNullIdentifier(), "Name", "szt", "Precission", 0,
                "IsDeleted", false));
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        // Station 1 is the first Pos row seeded by schema(), POS1.
        assertEquals(1, ids.getIntValue(access.getStation()));
    }

    @Test
    void registersThePosAndRefusesAStationOfTypeTwo() throws Exception {
        // No KASA2 row was seeded, yet getPosNumber reports 2 afterwards, so selectPos registers
        // the POS it is given.
        access.selectPos("", "KASA2", 2);
        assertEquals(2, access.getPosNumber());
        sql.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('ADMIN', 9, 1, 2)");
        // A POS row of type 2 is refused with DatabaseException instead of being selected.
        assertThrows(DatabaseException.class, () -> access.selectPos("", "ADMIN", 9));
        // The shared controller is switched back to POS1, because other tests may run after this
        // one and rely on station 1.
        access.selectPos("", "POS1", 1);
    }

    @Test
    void startsTheUpdateThreadOutsideLocalSyncMode() throws Exception {
        // Both arguments may be null here; the shared controller has only the local database
        // configured.
        access.startSyncThreads(null, null);
        access.runFirstSynchronization(new Callback());
        // without a local database there is no full synchronization and the clocks agree
        assertFalse(access.runFullSynchronization(new Callback()));
        assertTrue(access.isClockInSync());
    }

    @Test
    void logsInTheCashierAndClosesTheShift() throws Exception {
        ProductRef2 op = access.writeOperator(operator("Anna")).getRef("OperatorId");
        // The login callback answers CreateNewShift for any query, so logging in always opens a
        // fresh shift, whose id the returned record carries.
        DataRecord shift = access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        assertTrue(shift.hasValue("ShiftId"));
        // Closing the shift returns a record whose ShiftStatus is 3.
        assertEquals(3, access.closeShiftWithDocument(op, false, null).getInteger("ShiftStatus"));
    }

    @Test
    void logsAWorkEventOncePerDayAndKind() throws Exception {
        // Operator 42 need not exist as a row; the work-time log is keyed by the identifier alone.
        ProductRef2 op = ids.createIntIdentifier(42);
        // FlagPair sits in this package, so it needs no import; the result from DataAccess2 is
        // cast to read its two flags.
        FlagPair start = (FlagPair) access.recordOperatorWorkTime(op, false);
        assertTrue(start.isLogged());
        // A second event of the same kind (false) on the same day is refused, while the other kind
        // (true) is still logged; the in-memory database starts empty on each run, so the first
        // call is always the day's first.
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, false)).isRefused());
        assertTrue(((FlagPair) access.recordOperatorWorkTime(op, true)).isLogged());
    }

    @Test
    void keepsPosSettingsAndTheEncodedExchangePassword() throws Exception {
        // A setting written under the empty first argument, section Drukarka and key Port reads
        // back through getSetting with the same three arguments.
        access.putSetting("", "Drukarka", "Port", "COM2");
        assertEquals("COM2", access.getSetting("", "Drukarka", "Port"));
        access.setExchangePassword("tajne");
        assertEquals("tajne", access.getExchangePassword());
        ResultSet rs = sql.createStatement().executeQuery("SELECT Value FROM Settings WHERE Name = 'ExchangePassword'");
        assertTrue(rs.next());
        // The Settings row holds something other than the plain text "tajne", while
        // getExchangePassword returns the plain text, so the controller encodes on write and
        // decodes on read.
        assertFalse("tajne".equals(rs.getString(1)));
    }

    @Test
    void writesDictionariesCurrencyPaymentFormAndVatRate() throws Exception {
        // Each dictionary write takes a null id and returns the record with the assigned id, which
        // the matching read then uses.
        DataRecord eur = access.writeCurrency(record("CurrencyId", ids.createNullIdentifier(), "Name", "EUR", "Code", "EUR", "ExternalId", "",
                "Rate", new BigDecimal("4.3"), "IsDefaultCurrency", false, "IsPayoutAllowed", true,
                "Creation", new java.util.Date()));
        assertEquals("EUR", access.getCurrencyByRet(eur.getRef("CurrencyId")).getString("Name"));
        DataRecord card = access.writePaymentForm(record("PaymentFormId", ids.createNullIdentifier(), "Name", "Karta",
                "IsChangeAllowed", false, "Type", 2, "IsAuthorization", false));
        assertEquals("Karta", access.readPaymentForm(card.getRef("PaymentFormId")).getString("Name"));
        DataRecord vat = access.writeVatRate(record("VatRateId", ids.createNullIdentifier(), "IsTaxFree", false,
                "Value", new BigDecimal("23")));
        assertEquals(0, new BigDecimal("23").compareTo(access.getVatRate(vat.getRef("VatRateId")).getDecimal("Value")));
        // Deleting a payment form returns the record flagged IsDeleted instead of nothing.
        assertTrue(access.deletePaymentFormById(card.getRef("PaymentFormId")).getBoolean("IsDeleted"));
    }

    @Test
    void writesReadsAndDeletesAProductGroup() throws Exception {
        DataRecord group = access.productGroupWrite(record("ProductGroupId", ids.createNullIdentifier(), "Name", "Napoje",
                "IsDeleted", false));
        ProductRef2 id = group.getRef("ProductGroupId");
        assertEquals("Napoje", access.loadProductGroup(id).getString("Name"));
        // Deleting a group keeps its row: loadProductGroup still finds it, with IsActive set to 0.
        access.productGroupDeleteById(id);
        assertEquals(0, access.loadProductGroup(id).getInteger("IsActive"));
    }

    @Test
    void writesOperatorProfilesAndDeactivatesAnOperator() throws Exception {
        // The profile record has no id key; the next line asserts that reading profiles then
        // yields at least one row.
        access.writeOperatorProfile(record("Name", "Kierownik", "Type", 2));
        RecordCursor profiles = access.readOperatorProfiles();
        assertTrue(profiles.next());
        ProductRef2 op = access.writeOperator(operator("Ewa")).getRef("OperatorId");
        // Deleting an operator returns the operator's record flagged IsDeleted.
        assertTrue(access.deleteOperatorById(op).getBoolean("IsDeleted"));
    }

    @Test
    void savesTheDailyFiscalReport() throws Exception {
        DataList vat = new DataList(ValueType.STRUCT);
        vat.add(record("IsVatRateTaxFree", false, "VatRateValue", new BigDecimal("23"),
                "BruttoValue", new BigDecimal("123"), "VatValue", new BigDecimal("23")));
        // A fixed instant in milliseconds, so the report date read back can be compared exactly
        // with getTime.
        java.util.Date day = new java.util.Date(1700000000000L);
        // FiscalReportId is a plain 0 here, not a null identifier as in the other writes.
        access.saveFiscalReport(record("FiscalReportId", 0, "ReportDate", day,
                "FiscalReportNumber", 1, "ReceiptCount", 4, "ExternalId", "",
                "FiscalValues", vat));
        // The test expects the last report date to come back as the very instant that was saved.
        assertEquals(day.getTime(), access.getLastFiscalReportDate().toDate().getTime());
    }

    @Test
    void writesCardFormatsAndOnlyDiscountLevelsBelowTen() throws Exception {
        // A card format with prefix 29 and a 12-character mask; Discount is passed as the text
        // "5".
        access.writeCustomerCardFormat(record("CustomerCardFormatId", ids.createNullIdentifier(), "Name", "Stały klient",
                "Mask", "29XXXXXXXXXX", "Code", "", "Discount", "5", "Prefix", "29", "Date", "", "CodeType", 1, "Control", ""));
        // getCardFormats is not part of DataAccess2, so the call needs the concrete controller
        // class.
        RecordCursor formats = ((PosPremiumController) access).getCardFormats(); // the update thread's reader
        assertTrue(formats.next());
        assertEquals("29", formats.getRecord().getString("Prefix"));
        // Level 2 is written and read back with its 7.5 discount, compared with compareTo so the
        // scale does not matter.
        DataRecord level = access.writeDiscountLevel(record("DiscountLevelId", ids.createNullIdentifier(),
                "LevelNumber", 2, "DiscountValue", new BigDecimal("7.5")));
        assertEquals(0, new BigDecimal("7.5").compareTo(access.getDiscountLevel(level.getRef("DiscountLevelId")).getDecimal("DiscountValue")));
        // level numbers from 10 up are not written
        assertEquals(null, access.writeDiscountLevel(record("DiscountLevelId", ids.createNullIdentifier(),
                "LevelNumber", 10, "DiscountValue", BigDecimal.ONE)));
    }

    // a product card of one barcode (code), VAT rate 1 unless given
    static DataMap product(String name, String code, ProductRef2 vat) {
        // The single barcode serves both as Code and NormalizedCode and is also the
        // DefaultBarcode, so findProducts can look the product up by it.
        DataList barcodes = new DataList(ValueType.STRUCT);
        barcodes.add(record("Code", code, "NormalizedCode", code, "Multiplier", BigDecimal.ONE,
                "PriceLevel", 1, "ProductName", name));
        // Unit and group are always identifier 1, and the VAT rate is whatever the caller passes.
        DataMap product = record("ProductId", ids.createNullIdentifier(), "Name", name, "VatRateId", vat,
                "UnitNameId", ids.createIntIdentifier(1), "ProductGroupId", ids.createIntIdentifier(1), "Type", 0,
                "PriceModifyLevel", 0, "IsExisable", 0, "PKWIU", "", "Creation", new java.util.Date(),
                "LastUpdate", new java.util.Date(), "Barcodes", barcodes, "DefaultBarcode", code, "PackageId", ids.createNullIdentifier());
        // All four price levels get the same gross price of 12.50.
        for (int i = 1; i <= 4; i++) {
            product.put("Price" + i + "Brutto", new BigDecimal("12.50"));
        }
        return product;
    }

    @Test
    void writesFindsBlocksAndDeletesAProductCard() throws Exception {
        ProductRef2 id = access.productWrite(product("Kawa", "5907777", ids.createIntIdentifier(1))).getRef("ProductId");
        // findProducts returns an array of product identifiers; the first must be the product just
        // written.
        assertEquals(ids.getIntValue(id), ids.getIntValue(access.findProducts("5907777", false)[0]));
        // The blocked set is saved as a whole and read back as a collection of identifiers.
        access.saveBlockedProducts(new HashSet<>(Arrays.asList(id)));
        assertEquals(ids.getIntValue(id), ids.getIntValue(access.loadBlockedProducts().iterator().next()));
        access.productDeleteById(id);
        // After deletion, the barcode lookup finds nothing.
        assertEquals(0, access.findProducts("5907777", false).length);
    }

    @Test
    void aProductDroppedFromTheBlockedSetIsNoLongerLoadedAndCanBeBlockedAgain() throws Exception {
        // Identifiers 901 and 902 need no product rows; the blocked set stores bare identifiers.
        ProductRef2 a = ids.createIntIdentifier(901), b = ids.createIntIdentifier(902);
        access.saveBlockedProducts(new HashSet<>(Arrays.asList(a, b)));
        // Saving replaces the whole set instead of adding to it: after {a, b} then {a}, only one
        // entry loads. This is also why the counts hold whatever another test blocked earlier.
        access.saveBlockedProducts(new HashSet<>(Arrays.asList(a)));
        assertEquals(1, access.loadBlockedProducts().size());
        // A product dropped from the set can be added again, giving 2 entries.
        access.saveBlockedProducts(new HashSet<>(Arrays.asList(a, b)));
        assertEquals(2, access.loadBlockedProducts().size());
    }

    // pos72 as local (db + "Local") and central (db + "Central") database of the POS that the factory makes over both
    static Config twoDatabases(Path dir, String db) throws Exception {
        // Both databases get the full schema and their own POS1 row, so POS1 exists on either
        // side.
        schema(db + "Local");
        schema(db + "Central");
        // The [Database] section points at the central database with
        // IsLoginControlOnLocalDbSynch=1 and comes before the [LocalDatabase] section that
        // config() appends for the local one.
        return config(dir, "LocalDatabase", db + "Local", "[Database]\nIsLoginControlOnLocalDbSynch=1\nDrivers=h2bridge.BridgeDriver\nConnectString="
                + url(db + "Central") + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n");
    }

    /**
     * Opens a new connection for each call and expects the query to return at least one row, e.g.
     * a COUNT(*).
     */
    static int count(String db, String sql) throws Exception {
        ResultSet rs = DriverManager.getConnection(url(db), "sa", "pos").createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void withTwoDatabasesTheFactorySynchronizesTheLocalOneWithTheCentral(@TempDir Path dir) throws Exception {
        // The base name "ppc" gives the databases ppcLocal and ppcCentral, separate from the
        // shared "ppc".
        Config config = twoDatabases(dir, "ppc");
        Connection local = DriverManager.getConnection(url("ppcLocal"), "sa", "pos");
        Connection central = DriverManager.getConnection(url("ppcCentral"), "sa", "pos");
        // Operator 1, Jan, exists only in the local database; it is the operator logged in below.
        local.createStatement().executeUpdate("INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive, PosId) VALUES ('Jan', 'Kos', 'jan', 1, 1)");
        // the central database holds a newer receipt of this POS: the round brings it to the local one
        central.createStatement().executeUpdate("INSERT INTO Receipt (PosId, ReceiptId, Type, ExtType, IsActive, DocCounter, TotalToPay, LastUpdate)"
                + " VALUES (1, 5, 1, 0, 1, 5, 3, getdate())");
        // [Database] and [LocalDatabase] both configured: the factory makes the controller synchronize them
        DataAccess2 ppc = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        // The synchronization threads are started before logging in and before any round.
        ppc.startSyncThreads(null, null);
        // with login control on, the shift opens in the local database
        ppc.loginOperator(ids.createIntIdentifier(1), (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        ppc.runFirstSynchronization(new Callback());
        ResultSet rs = central.createStatement().executeQuery("SELECT COUNT(*) FROM OperatorShift");
        assertTrue(rs.next());
        // After the first round, the shift opened locally at login is the central database's only
        // OperatorShift.
        assertEquals(1, rs.getInt(1));
        rs = local.createStatement().executeQuery("SELECT DocCounter FROM Receipt WHERE ReceiptId = 5");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        // a receipt written to the local database reaches the central one with the full synchronization
        DataMap sale = receipt();
        sale.put("OperatorId", ids.createIntIdentifier(1));
        // The DocId of a saved receipt is an int array identifier; element 1 is the value matched
        // against the Receipt table's ReceiptId here and in every later query.
        ProductRef2 doc = ppc.saveDocumentWithDate(sale).getRef("DocId");
        // With two databases, the full round returns true.
        assertTrue(ppc.runFullSynchronization(new Callback()));
        rs = central.createStatement().executeQuery("SELECT COUNT(*) FROM Receipt WHERE ReceiptId = " + ids.getIntArrayValue(doc)[1]);
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(ppc.isClockInSync());
        ppc.close();
    }

    @Test
    void aRoundBringsTheOperatorsWrittenCentrallyToTheLocalDatabase(@TempDir Path dir) throws Exception {
        // The base name "syncOps" keeps this test's databases apart from the other two-database
        // tests.
        DataAccess2 ppc = PosPremiumControllerFactory.create(twoDatabases(dir, "syncOps"), false, "POS1", new Callback());
        ppc.startSyncThreads(null, null);
        // in this mode the operator is written to the central database
        ppc.writeOperator(operator("Ewa"));
        ppc.runFirstSynchronization(new Callback());
        RecordCursor operators = ppc.loadOperators();
        assertTrue(operators.next());
        assertEquals("Ewa", operators.getRecord().getString("Name"));
        ppc.close();
    }

    @Test
    void aRoundBringsTheMasterDataWrittenCentrallyToTheLocalDatabase(@TempDir Path dir) throws Exception {
        Config config = twoDatabases(dir, "syncMaster");
        // an operator whose local row is newer than the central one: the round leaves it as it is
        for (String db : new String[] {"syncMasterCentral", "syncMasterLocal"}) {
            // Each database gets profile Kasjer and operator Jan; the two statements run as one
            // executeUpdate separated by ';'. The local row's LastUpdate is NOW() and the central
            // row's a fixed past date, so the local row is the newer one.
            DriverManager.getConnection(url(db), "sa", "pos").createStatement().executeUpdate("INSERT INTO OperatorProfile (Name, Type) VALUES"
                    + " ('Kasjer', 0); INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive, PosId, ProfileId, LastUpdate) VALUES"
                    + " ('Jan', 'Kos', 'jan', 1, 1, 1, " + (db.endsWith("Local") ? "NOW())" : "'2020-01-01')"));
        }
        DataAccess2 ppc = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        ppc.startSyncThreads(null, null);
        // in this mode the master data is written to the central database
        ProductRef2 eur = ppc.writeCurrency(record("CurrencyId", ids.createNullIdentifier(), "Name", "EUR", "Code", "EUR", "ExternalId", "",
                "Rate", new BigDecimal("4.3"), "IsDefaultCurrency", false, "IsPayoutAllowed", true, "Creation", new java.util.Date())).getRef("CurrencyId");
        ppc.runFirstSynchronization(new Callback());
        // A currency written centrally is readable through the controller once the first round has
        // run.
        assertEquals("EUR", ppc.getCurrencyByRet(eur).getString("Name"));
        // The 8% rate gets ExternalId V8, which is looked up by that id after the full round.
        ProductRef2 vat = ppc.writeVatRate(record("VatRateId", ids.createNullIdentifier(), "IsTaxFree", false, "Value", new BigDecimal("8"),
                "ExternalId", "V8")).getRef("VatRateId");
        DataMap coffee = product("Kawa", "5908888", vat);
        // The id the write returns is stored back in coffee, so the rename below writes to the
        // same product and readRecord can read it by that id.
        coffee.put("ProductId", ppc.productWrite(coffee).getRef("ProductId"));
        ppc.saveCustomer(customer("2900002"));
        // One full round carries the VAT rate, the product with its barcode and the customer with
        // its card; each is checked by its own lookup below.
        assertTrue(ppc.runFullSynchronization(new Callback()));
        assertEquals(0, new BigDecimal("8").compareTo(ppc.getVatRateByExternalId("V8").getDecimal("Value")));
        assertEquals(1, ppc.findProducts("5908888", false).length);
        assertEquals("Firma", ppc.customerReadByCardCode("2900002", false).getString("Name"));
        // a product renamed centrally is renamed locally after the next round
        coffee.put("Name", "Kawa mielona");
        ppc.productWrite(coffee);
        assertTrue(ppc.runFullSynchronization(new Callback()));
        // A second full round carries the centrally renamed product over the local copy.
        assertEquals("Kawa mielona", ppc.readRecord(coffee.getRef("ProductId")).getString("Name"));
        ppc.close();
    }

    @Test
    void aRoundSendsEveryReceiptSavedLocallySinceThePreviousOne(@TempDir Path dir) throws Exception {
        Config config = twoDatabases(dir, "syncDocs");
        DriverManager.getConnection(url("syncDocsLocal"), "sa", "pos").createStatement().executeUpdate(
                "INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive, PosId) VALUES ('Jan', 'Kos', 'jan', 1, 1)");
        DataAccess2 ppc = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        ppc.startSyncThreads(null, null);
        ppc.loginOperator(ids.createIntIdentifier(1), (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        // The proxy runs on a single-thread executor that is never shut down; it is used here only
        // for activateReceipt.
        ReceiptDbProxy receipts = new ReceiptDbProxy(ppc, Executors.newSingleThreadExecutor());
        for (int i = 0; i < 2; i++) {
            DataMap sale = receipt();
            sale.put("OperatorId", ids.createIntIdentifier(1));
            ProductRef2 doc = ppc.saveDocumentWithDate(sale).getRef("DocId");
            // Each saved receipt is activated with its own number, PA/0 and PA/1.
            receipts.activateReceipt(new ReceiptSource(doc, "PA/" + i, false, new ArrayList<>()), null, new ArrayList<>());
        }
        ppc.runFirstSynchronization(new Callback());
        // The first round already sends both receipt headers to the central database.
        assertEquals(2, count("syncDocsCentral", "SELECT COUNT(*) FROM Receipt"));
        // the items of a product the central database lacks follow once it is there
        assertEquals(0, count("syncDocsCentral", "SELECT COUNT(*) FROM ReceiptItem"));
        // IDENTITY_INSERT lets the row take exactly ProductId 7, the id the held-back lines name.
        DriverManager.getConnection(url("syncDocsCentral"), "sa", "pos").createStatement().executeUpdate(
                "SET IDENTITY_INSERT Product ON; INSERT INTO Product (ProductId, Name) VALUES (7, 'Woda')");
        ppc.runFullSynchronization(new Callback());
        // The next full round sends both receipts' lines, one per receipt, now that product 7
        // exists.
        assertEquals(2, count("syncDocsCentral", "SELECT COUNT(*) FROM ReceiptItem WHERE ProductId = 7"));
        ppc.close();
    }

    @Test
    void theFullSynchronizationCopiesEveryFiscalReport(@TempDir Path dir) throws Exception {
        DataAccess2 ppc = PosPremiumControllerFactory.create(twoDatabases(dir, "syncFull"), false, "POS1", new Callback());
        ppc.startSyncThreads(null, null);
        // Two reports, numbered 1 and 2, with empty FiscalValues; both must reach the central
        // database.
        for (int n = 1; n <= 2; n++) {
            ppc.saveFiscalReport(record("FiscalReportId", 0, "ReportDate", new java.util.Date(), "FiscalReportNumber", n,
                    "ReceiptCount", 0, "ExternalId", "", "FiscalValues", new DataList(ValueType.STRUCT)));
        }
        ppc.runFirstSynchronization(new Callback());
        assertTrue(ppc.runFullSynchronization(new Callback()));
        assertEquals(2, count("syncFullCentral", "SELECT COUNT(*) FROM FiscalReport"));
        ppc.close();
    }

    /**
     * Reads the Remaining column of one lot through the shared connection and fails if the lot is
     * missing.
     */
    static BigDecimal remaining(int lot) throws Exception {
        ResultSet rs = sql.createStatement().executeQuery("SELECT Remaining FROM LotStore WHERE LotId = " + lot);
        assertTrue(rs.next());
        return rs.getBigDecimal(1);
    }

    @Test
    void takesAndReturnsQuantityOfALotAndRefusesMoreThanRemains() throws Exception {
        // Lot L7 of product 5 with 10 units, all remaining and none reserved.
        sql.createStatement().executeUpdate("INSERT INTO LotStore (ProductId, LotNr, Quantity, Remaining, Reserved, Status, Date)"
                + " VALUES (5, 'L7', 10, 10, 0, 1, getdate())");
        ProductRef2 lot = access.findLotsByNumber("L7")[0].getRef("LotId");
        int id = ids.getIntValue(lot);
        assertEquals(1, access.findProductLots(ids.createIntIdentifier(5)).size());
        // Taking 4 leaves 10 − 4 = 6 remaining.
        access.reserveQuantityFromBatch(lot, AmountFactory.of(4), true);
        assertEquals(0, new BigDecimal("6").compareTo(remaining(id)));
        // Asking for 20 when only 6 remain throws DatabaseException.
        assertThrows(DatabaseException.class, () -> access.reserveQuantityFromBatch(lot, AmountFactory.of(20), true));
        // reserveBatch with the same 4 gives them back: 6 + 4 = 10.
        access.reserveBatch(lot, AmountFactory.of(4));
        assertEquals(0, BigDecimal.TEN.compareTo(remaining(id)));
    }

    @Test
    void listsTheDaysReceiptsAndSumsTheirVatForTheFiscalReport() throws Exception {
        // the services over the controller, as the start creates them
        ReceiptDbProxy receipts = new ReceiptDbProxy(access, Executors.newSingleThreadExecutor());
        // The window runs from one hour before to one hour after now (3,600,000 ms either way), so
        // receipts saved during the test fall inside it.
        long now = System.currentTimeMillis();
        DatePeriod from = DateUtils.fromDate(new java.util.Date(now - 3600000L));
        DatePeriod to = DateUtils.fromDate(new java.util.Date(now + 3600000L));
        // The shared database may already hold receipts from other tests, so the count is taken
        // first and the check is relative.
        int before = receipts.listReceipts(from, to, null).size();
        ProductRef2 op = access.writeOperator(operator("Ola")).getRef("OperatorId");
        access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        for (int i = 0; i < 2; i++) {
            // a saved receipt is listed once the POS activates it in stock
            DataMap sale = receipt();
            // One VAT line at 23%: net 8.13 + VAT 1.87 = gross 10, matching the receipt's
            // TotalBrutto.
            sale.put("VatRateInfo", list(record("VatRate", record("Value", new BigDecimal("23")), "Netto", new BigDecimal("8.13"),
                    "Vat", new BigDecimal("1.87"), "Brutto", BigDecimal.TEN)));
            ProductRef2 doc = access.saveDocumentWithDate(sale).getRef("DocId");
            receipts.activateReceipt(new ReceiptSource(doc, "PA/" + i, false, new ArrayList<>()), null, new ArrayList<>());
        }
        // Both activated receipts are listed: before + 2.
        assertEquals(before + 2, receipts.listReceipts(from, to, null).size());
        // every VAT rate gets a line; the sold 23% one its totals
        sql.createStatement().executeUpdate("INSERT INTO VatRate (IsActive, [Value]) VALUES (1, 8)");
        boolean sold = false;
        for (FiscalReportLine line : receipts.calculateFiscalReport(from)) {
            // The |= collects over all lines whether some 23% line has a positive gross.
            sold |= line.getVatRate().compareTo(new BigDecimal("23")) == 0 && line.getGross().signum() > 0;
        }
        assertTrue(sold);
    }

    // The exporters read Receipt.State and ReceiptItem.ItemType, which the receipt insert does not
    // write yet; with them written this runs as it stands.
    @Test
    void exportsEachMarkedReceiptWithItsOwnBuyersNipAndItsCoupons() throws Exception {
        // The product Chleb with one barcode; its four price levels are set to 5 below.
        DataList barcodes = list(record("Code", "5901111", "NormalizedCode", "5901111", "Multiplier", BigDecimal.ONE,
                "PriceLevel", 1, "ProductName", "Chleb"));
        DataMap product = record("ProductId", ids.createNullIdentifier(), "Name", "Chleb", "VatRateId", ids.createIntIdentifier(1),
                "UnitNameId", ids.createIntIdentifier(1), "ProductGroupId", ids.createIntIdentifier(99), "Type", 0,
                "PriceModifyLevel", 0, "IsExisable", 0, "PKWIU", "", "Creation", new java.util.Date(),
                "LastUpdate", new java.util.Date(), "Barcodes", barcodes, "DefaultBarcode", "5901111", "PackageId", ids.createNullIdentifier());
        for (int i = 1; i <= 4; i++) {
            product.put("Price" + i + "Brutto", new BigDecimal("5"));
        }
        ProductRef2 bread = access.productWrite(product).getRef("ProductId");
        // A default PLN currency whose id is put into each receipt's currency entry.
        ProductRef2 pln = access.writeCurrency(record("CurrencyId", ids.createNullIdentifier(), "Name", "Złoty", "Code", "PLN", "ExternalId", "",
                "Rate", BigDecimal.ONE, "IsDefaultCurrency", true, "IsPayoutAllowed", true, "Creation", new java.util.Date())).getRef("CurrencyId");
        // Operator Iza with family name Nowak, the cashier name the receipt export must show.
        ProductRef2 op = access.writeOperator(operator("Iza")).getRef("OperatorId");
        access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        // two receipts written by the POS, the first one with the buyer's NIP and a loyalty coupon
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DataMap sale = receipt();
            sale.put("OperatorId", op);
            ((DataMap) sale.getList("DocItems").get(0)).put("ProductId", bread);
            ((DataMap) ((DataRecord) sale.getList("CurrencyInfo").get(0)).getRecord("Currency")).put("CurrencyId", pln);
            // Only the first receipt gets the buyer's NIP and the loyalty coupon "AB12=5"; the
            // exports must keep them on that receipt only.
            if (i == 0) {
                sale.put("CustomerNip", "5260001246");
                DataList coupons = new DataList(ValueType.STRING);
                coupons.add("AB12=5");
                sale.put("AdditionalLoyaltyCoupon", coupons);
            }
            // Element 1 of the DocId is the receipt id and element 0 the other key part; both
            // polling-state setters take them in that order.
            int[] key = ids.getIntArrayValue(access.saveDocumentWithDate(sale).getRef("DocId"));
            access.setPollingState(false, key[1], key[0]);
            access.setPollingStateFor(false, key[1], key[0]);
            // The marked ids let each exported record be matched to the receipt it came from.
            marked.add(key[1]);
        }
        // The exporter opens its own access to the ppc URL; it is shut down after one collection.
        PosPremiumReceiptExporter receipts = new PosPremiumReceiptExporter(url("ppc"), "sa", "pos", 2, 1000, AppContext.getLogger());
        List<DataRecord> found = receipts.collectReceipts();
        receipts.shutdown();
        // Exactly the two receipts marked above are collected, though the shared database holds
        // receipts from other tests.
        assertEquals(2, found.size());
        for (DataRecord r : found) {
            // Decides by receipt id whether this export is the first receipt, the one with the
            // NIP.
            boolean first = r.getInteger("receiptId").equals(marked.get(0));
            assertEquals(first ? "5260001246" : "", r.getString("customerNip"));
            assertEquals("Iza Nowak", r.getString("cashier"));
            assertEquals("Chleb", ((DataRecord) r.getList("receiptItemList").get(0)).getString("productName"));
        }
        PosPremiumCouponExporter coupons = new PosPremiumCouponExporter(url("ppc"), "sa", "pos", 2, 1000, AppContext.getLogger());
        List<DataRecord> withCoupons = coupons.collectCoupons();
        coupons.shutdown();
        assertEquals(2, withCoupons.size());
        for (DataRecord r : withCoupons) {
            // The couponCodes field is present only on the first receipt's export.
            assertEquals(r.getInteger("receiptId").equals(marked.get(0)), r.hasField("couponCodes"));
        }
    }

    @Test
    void storesAnExternalReleaseWithItsPayIn() throws Exception {
        ProductRef2 op = access.writeOperator(operator("Ala")).getRef("OperatorId");
        access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        DataMap release = receipt();
        release.put("OperatorId", op);
        // The release is wrapped as a printable document, and its pay-in is saved with it in one
        // saveDocumentWithRelated call.
        PrintableDocumentHandle wz = new PrintableDocumentHandle(release);
        PayInDocument payIn = new PayInDocument(record("DocType", "payIn", "Description", "Zaliczka", "OperatorId", op, "TotalPaymentValue", BigDecimal.TEN,
                "ExtType", 0, "CurrencyInfo", receipt().getList("CurrencyInfo")));
        new ReceiptDbProxy(access, Executors.newSingleThreadExecutor()).saveDocumentWithRelated(wz, payIn);
        // Both handles carry their save result after the call; element 1 of each DocId is the
        // Receipt row id.
        int released = ids.getIntArrayValue(wz.getSaveResult().getRef("DocId"))[1];
        int paid = ids.getIntArrayValue(payIn.getSaveResult().getRef("DocId"))[1];
        ResultSet rs = sql.createStatement().executeQuery("SELECT Type FROM Receipt WHERE ReceiptId = " + paid);
        assertTrue(rs.next());
        // The pay-in is stored as a Receipt of Type 3.
        assertEquals(3, rs.getInt(1));
        // the pay-in names the release it was paid for
        rs = sql.createStatement().executeQuery("SELECT ReceiptId2 FROM ReceiptToReceipt WHERE ReceiptId = " + paid);
        assertTrue(rs.next());
        assertEquals(released, rs.getInt(1));
    }

    // A sale and its return, saved through ReceiptDbProxy.saveReturn: {receipt, return}.
    static ProductRef2[] saleAndReturn(ReceiptDbProxy receipts) throws Exception {
        // Each call writes another Gotówka payment form and operator Ela into the shared database,
        // so repeated calls add duplicates by name.
        access.writePaymentForm(record("PaymentFormId", ids.createNullIdentifier(), "Name", "Gotówka", "IsChangeAllowed", true,
                "Type", 0, "IsAuthorization", false));
        ProductRef2 op = access.writeOperator(operator("Ela")).getRef("OperatorId");
        access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        DataMap sold = receipt();
        sold.put("OperatorId", op);
        ProductRef2 base = access.saveDocumentWithDate(sold).getRef("DocId");
        DataMap back = receipt();
        back.put("OperatorId", op);
        back.put("OrgReceiptIsExternal", false);
        // The return points at the sale saved just before through OriginalReceiptId, with
        // OrgReceiptIsExternal false.
        back.put("OriginalReceiptId", base);
        back.put("ParagonZNIPdo450zl", false);
        back.put("NrUnikatowyKasy", false);
        RefundableSale refund = new RefundableSale(back);
        receipts.saveReturn(refund);
        // Returns {sale, return}; the return's id comes from the handle's save result.
        return new ProductRef2[] {base, refund.getSaveResult().getRef("DocId")};
    }

    @Test
    void storesAReturnAsARefundLinkedToItsReceipt() throws Exception {
        ProductRef2[] saved = saleAndReturn(new ReceiptDbProxy(access, Executors.newSingleThreadExecutor()));
        // A return is stored as Type 8.
        assertEquals(8, type(saved[1]));
        ResultSet rs = sql.createStatement().executeQuery("SELECT ReceiptId2 FROM ReceiptToReceipt WHERE ReceiptId = "
                + ids.getIntArrayValue(saved[1])[1]);
        assertTrue(rs.next());
        // The return's ReceiptToReceipt row names the sale it refunds.
        assertEquals(ids.getIntArrayValue(saved[0])[1], rs.getInt(1));
    }

    @Test
    void readsAReturnBackWithTheReceiptItRefunds() throws Exception {
        ReceiptDbProxy receipts = new ReceiptDbProxy(access, Executors.newSingleThreadExecutor());
        ProductRef2[] saved = saleAndReturn(receipts);
        ReturnDocumentHandle read = receipts.readReturnDocument(saved[1]);
        // The return read back carries the refunded sale as the first entry of its BaseReceipt
        // list.
        DataRecord refunded = (DataRecord) read.getRecord().getList("BaseReceipt").get(0);
        assertEquals(ids.getIntArrayValue(saved[0])[1], ids.getIntArrayValue(refunded.getRef("DocId"))[1]);
    }

    @Test
    void numbersRefundInvoicesAndStoresAReleaseWithItsPayInWhenThePosChangesTheStock(@TempDir Path dir) throws Exception {
        // A database of its own, so the stock-changing controller does not write into the shared
        // "ppc".
        schema("ppcStock");
        // ChangeStockQuantity=Y: the controller keeps the stock itself (ReceiptActivator)
        Config config = config(dir, "LocalDatabase", "ppcStock", "[Application]\nChangeStockQuantity=Y\n");
        DataAccess2 pos = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        ProductRef2 op = pos.writeOperator(operator("Ola")).getRef("OperatorId");
        pos.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DataMap sold = receipt();
            sold.put("OperatorId", op);
            ProductRef2 base = pos.saveDocumentWithDate(sold).getRef("DocId");
            DataMap invoice = receipt();
            invoice.put("OperatorId", op);
            invoice.put("BaseReceipt", list(record("IsExternal", false, "ReceiptId", base)));
            invoice.put("CustomerId", ids.createIntIdentifier(1));
            invoice.put("TaxPayerId", ids.createIntIdentifier(1));
            invoice.put("DateOfIssue", new java.util.Date());
            invoice.put("PaymentFormType", 0);
            ((DataMap) invoice.getList("DocItems").get(0)).put("ProduktGrupaGTU", "");
            // Each invoice names its own sale as BaseReceipt; calculateRecord returns the record
            // with the DocNumber it assigned.
            numbers.add(pos.calculateRecord(invoice).getString("DocNumber"));
        }
        // The two invoice numbers must differ; on failure the message lists both.
        assertFalse(numbers.get(0).equals(numbers.get(1)), numbers.toString());
        // a release with its pay-in: both stored, the pay-in naming the release
        PrintableDocumentHandle wz = new PrintableDocumentHandle(receipt());
        PayInDocument payIn = new PayInDocument(record("DocType", "payIn", "Description", "Zaliczka", "OperatorId", op,
                "TotalPaymentValue", BigDecimal.TEN, "ExtType", 0, "CurrencyInfo", receipt().getList("CurrencyInfo")));
        new ReceiptDbProxy(pos, Executors.newSingleThreadExecutor()).saveDocumentWithRelated(wz, payIn);
        ResultSet rs = DriverManager.getConnection(url("ppcStock"), "sa", "pos").createStatement().executeQuery(
                "SELECT ReceiptId2 FROM ReceiptToReceipt WHERE ReceiptId = " + ids.getIntArrayValue(payIn.getSaveResult().getRef("DocId"))[1]);
        assertTrue(rs.next());
        assertEquals(ids.getIntArrayValue(wz.getSaveResult().getRef("DocId"))[1], rs.getInt(1));
        pos.close();
        // the closed controller's counter hook stays registered in DbLibDocument; the other tests number from their own database
        DbLibDocument.setDocumentContext(null);
    }

    @Test
    void readsTheLotBatchesOfALineForItsRecipe() throws Exception {
        // Lot L31 of product 31, booked at POS 1 for receipt 4 under document PZ/4.
        sql.createStatement().executeUpdate("INSERT INTO LotStore (ProductId, StoreId, PosId, ReceiptId, DocNr, LotNr, Quantity, Remaining,"
                + " Reserved, Status, Date) VALUES (31, 1, 1, 4, 'PZ/4', 'L31', 5, 5, 0, 1, getdate())");
        // the host's receipt line (ProductQuery is handed in by the program that hosts this layer)
        ProductQuery line = new ProductQuery() {
            public Line getLine() {
                return new Line() {
                    public ProductRef2 getProductId() {
                        return ids.createIntIdentifier(31);
                    }

                    public int getItemId() {
                        return 1;
                    }
                };
            }
        };
        // For the product-31 line, exactly one batch comes back, carrying the lot's document
        // number PZ/4.
        List<ReceiptLotBatch> batches = new ReceiptDbProxy(access, Executors.newSingleThreadExecutor())
                .saveRecipeForReceipt(line, DataRequest.RECEIPT);
        assertEquals(1, batches.size());
        assertEquals("PZ/4", batches.get(0).getDocNumber());
    }

    @Test
    void pricesAProductAtTheDocumentsLevelAndValuesAQuantityOfAReceiptLine() throws Exception {
        DataMap product = record("ProductId", ids.createNullIdentifier(), "Name", "Sok", "VatRateId", ids.createIntIdentifier(1),
                "UnitNameId", ids.createIntIdentifier(1), "ProductGroupId", ids.createIntIdentifier(99), "Type", 0,
                "PriceModifyLevel", 0, "IsExisable", 0, "PKWIU", "", "Creation", new java.util.Date(),
                "LastUpdate", new java.util.Date(), "Barcodes", list(), "DefaultBarcode", "", "PackageId", ids.createNullIdentifier());
        for (int i = 1; i <= 4; i++) {
            // Price levels get i + 2: level 1 is 3, level 2 is 4, level 3 is 5 and level 4 is 6.
            product.put("Price" + i + "Brutto", new BigDecimal(i + 2));
        }
        ProductRef2 juice = access.productWrite(product).getRef("ProductId");
        ReceiptDbProxy receipts = new ReceiptDbProxy(access, Executors.newSingleThreadExecutor());
        // Priced at the document's PriceLevel 2, Sok costs 4.
        Amount second = receipts.activateReceiptFromDocument(juice, record("PriceLevel", 2), access.getStation());
        assertEquals(0, AmountFactory.of(4).compareTo(second));
        ProductRef2 op = access.writeOperator(operator("Kasia")).getRef("OperatorId");
        access.loginOperator(op, (id, type, shifts) -> new LoginResult(LoginAction.CreateNewShift, ""), null, false);
        // The receipt saved here is receipt(), a line of product 7 at price 5, not Sok.
        ProductRef2 doc = access.saveDocumentWithDate(receipt()).getRef("DocId");
        ResultSet rs = sql.createStatement().executeQuery("SELECT ReceiptItemId FROM ReceiptItem WHERE ReceiptId = " + ids.getIntArrayValue(doc)[1]);
        assertTrue(rs.next());
        // three of the line sold at 5
        Amount value = receipts.activateReceiptWithRules(access.getStation(), AmountFactory.of(3), ids.createIntIdentifier(rs.getInt(1)), null);
        assertEquals(0, AmountFactory.of(15).compareTo(value));
    }

    @Test
    void theLotServiceReadsTheLotBookingsOfADocument() throws Exception {
        // Lot L41 of product 41 with quantity 9, of which 7 remain.
        sql.createStatement().executeUpdate("INSERT INTO LotStore (ProductId, LotNr, Quantity, Remaining, Reserved, Status, Date)"
                + " VALUES (41, 'L41', 9, 7, 0, 1, getdate())");
        // MAX(LotId) is the lot just inserted, since no other insert runs in between on this
        // connection.
        ResultSet rs = sql.createStatement().executeQuery("SELECT MAX(LotId) FROM LotStore");
        assertTrue(rs.next());
        // Two bookings of that lot at POS 1: 2 units for receipt 77 and 1 unit for receipt 78.
        sql.createStatement().executeUpdate("INSERT INTO LotClear (LotId, PosId, ReceiptId, ReceiptItemId, Quantity, Type, Date)"
                + " VALUES (" + rs.getInt(1) + ", 1, 77, 1, 2, 1, getdate()), (" + rs.getInt(1) + ", 1, 78, 1, 1, 1, getdate())");
        // The document identifier (1, 77) matches only the receipt-77 booking, hence 1 entry.
        List<LotEntry> entries = new LotDataService(access).findLotEntriesForDocument(ids.createIntArrayIdentifier(1, 77));
        assertEquals(1, entries.size());
    }

    /**
     * One line of product 7: 2 × 5 = 10 gross, and net 10 / 1.23 = 8.13, paid with one cash entry
     * of 10 in the default currency with no change. OperatorId defaults to 2, DocNumber to PAR/1
     * and DocCounter to 1, and callers override fields as needed.
     */
    static DataMap receipt() {
        BigDecimal ten = BigDecimal.TEN, zero = BigDecimal.ZERO;
        DataMap item = record("ProductId", ids.createIntIdentifier(7), "Quantity", new BigDecimal("2"), "Price", new BigDecimal("5"),
                "SellPrice", new BigDecimal("5"), "BasePrice", new BigDecimal("5"), "TotalBrutto", ten, "TotalNetto", new BigDecimal("8.13"),
                "TotalDiscount", zero, "VatRateValue", new BigDecimal("23"), "ProductType", 0, "VatRateTaxFree", 0, "DiscountType", 0,
                "IsReturn", 0, "Storno", 0, "DiscountValue", zero, "PriceMin", new BigDecimal("5"), "Barcode", "590", "IsFuel", false,
                "VatRateId", ids.createIntIdentifier(1), "LoyaltyPointsPrice", zero);
        // The cash entry's 10 matches the currency total and TotalToPay, so nothing is left
        // unpaid.
        DataMap cash = record("PaymentForm", record("PaymentFormId", ids.createIntIdentifier(1), "Type", 0, "IsDeleted", false),
                "Value", ten, "ValueInCurrency", ten, "Description", "");
        DataMap pln = record("Currency", record("CurrencyId", ids.createIntIdentifier(1), "IsDefaultCurrency", true),
                "Total", ten, "Change", zero, "ChangeInCurrency", zero, "TotalInCurrency", ten, "CurrencyRate", BigDecimal.ONE,
                "PaymentForms", list(cash));
        DataMap receipt = record("DateTime", new java.util.Date(), "OperatorId", ids.createIntIdentifier(2), "TotalBrutto", ten,
                "TotalNetto", new BigDecimal("8.13"), "TotalDiscount", zero, "TotalToPay", ten, "DocNumber", "PAR/1", "DocCounter", 1,
                "DepositSold", zero, "DepositReturned", zero, "TotalPrepaid", zero, "TotalBill", zero, "ValueDiscount", zero,
                "DocItems", list(item), "BillInfo", list(), "CurrencyInfo", list(pln));
        return receipt;
    }

    @Test
    void numbersAndSavesAReceiptAndItsKitchenOrderNumbers() throws Exception {
        // Consecutive numbers grow with each call.
        int number = access.nextDocumentNumber();
        assertTrue(access.nextDocumentNumber() > number);
        ProductRef2 doc = access.saveDocumentWithDate(receipt()).getRef("DocId");
        assertEquals(1, access.readReceiptForPrint(doc, false).getList("DocItems").size());
        // The second number replaces the first, and only the part before the first ';' is stored:
        // one DescType 39 row remains, holding "13".
        access.saveKitchenOrderNumber(doc, "12;W1;W2");
        access.saveKitchenOrderNumber(doc, "13;W1;W2");
        ResultSet rs = sql.createStatement().executeQuery("SELECT Description FROM ReceiptDescription WHERE DescType = 39");
        assertTrue(rs.next());
        assertEquals("13", rs.getString(1));
        assertFalse(rs.next());
    }

    // the customer "Firma" with one card (cardCode) and two car plates
    static DataMap customer(String cardCode) {
        // The card is valid from now until one day (86,400,000 ms) later; the second plate "WA;9"
        // contains a ';'.
        java.util.Date now = new java.util.Date();
        DataMap card = record("CustomerCardId", ids.createNullIdentifier(), "AccountId", ids.createNullIdentifier(), "AccountType", 1, "AccountName", "Konto",
                "IsDeleted", false, "CardCode", cardCode,
                "Date", now, "ValidFrom", now, "ValidUntil", new java.util.Date(now.getTime() + 86400000L), "Lock", false);
        return record("CustomerId", ids.createNullIdentifier(), "IsDeleted", false, "Name", "Firma", "City", "Lublin",
                "ZIPCode", "20-001", "Street", "Lipowa", "House", "1", "BankName", "", "BankAccount", "", "NIP", "", "PhoneNumber", "",
                "Email", "", "Creation", now, "LastUpdate", now, "LoyaltyPoints", new BigDecimal("15"), "Cards", list(card),
                "LicensePlates", list(record("NumberOrg", "LU 123"), record("NumberOrg", "WA;9")));
    }

    @Test
    void savesACustomerWithACardAndFindsItByTheCard() throws Exception {
        ProductRef2 id = access.saveCustomer(customer("2900001")).getRef("CustomerId");
        assertEquals("Firma", access.customerReadByCardCode("2900001", false).getString("Name"));
        assertEquals("Lipowa", access.readCustomer(id, false).getString("Street"));
        // The freshly saved card is not reported as disabled.
        assertFalse(access.isCardDisabled("2900001"));
        // the car plates are kept as one description, ';' taken out of each
        DataRecord[] byPlate = access.customerReadByCarLicensePlate("WA9", false);
        assertEquals(1, byPlate.length);
        assertEquals("Firma", byPlate[0].getString("Name"));
        assertEquals(0, access.customerReadByCarLicensePlate("KR 1", false).length);
        // the loyalty lookup of a scanned card: leading zeros dropped, points read (gross prices)
        assertEquals(0, new BigDecimal("15").compareTo(((PosPremiumController) access).findByNumber("002900001").toBigDecimal()));
    }

    /**
     * Reads a document's Receipt.Type by element 1 of its DocId and fails if the row is missing.
     */
    static int type(ProductRef2 doc) throws Exception {
        ResultSet rs = sql.createStatement().executeQuery("SELECT Type FROM Receipt WHERE ReceiptId = " + ids.getIntArrayValue(doc)[1]);
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void writesAGiftIssueAndAnInvoiceLinkedToItsReceipt() throws Exception {
        // cancelDocument is the gift issue on both controllers (pcm72: writeGiftIssue)
        assertEquals(17, type(access.cancelDocument(receipt()).getRef("DocId")));
        DataMap sold = receipt();
        // The invoice's BaseReceipt is a second, separately saved receipt, not `sold` itself.
        ProductRef2 base = access.saveDocumentWithDate(receipt()).getRef("DocId");
        sold.put("BaseReceipt", list(record("IsExternal", false, "ReceiptId", base)));
        sold.put("CustomerId", ids.createIntIdentifier(1));
        sold.put("TaxPayerId", ids.createIntIdentifier(1));
        sold.put("DateOfIssue", new java.util.Date());
        sold.put("PaymentFormType", 0);
        ((DataMap) sold.getList("DocItems").get(0)).put("ProduktGrupaGTU", "");
        DataRecord invoice = access.createInvoiceForReceipt(sold);
        // The invoice number starts with "FVKL/", and the invoice is stored as Type 9 with a link
        // to its base receipt.
        assertTrue(invoice.getString("InvoiceNumber").startsWith("FVKL/"));
        assertEquals(9, type(invoice.getRef("InvoiceId")));
        ResultSet rs = sql.createStatement().executeQuery("SELECT ReceiptId2 FROM ReceiptToReceipt WHERE ReceiptId = "
                + ids.getIntArrayValue(invoice.getRef("InvoiceId"))[1]);
        assertTrue(rs.next());
        assertEquals(ids.getIntArrayValue(base)[1], rs.getInt(1));
    }

    @Test
    void freezesAReceiptFindsItByItsBarcodeAndReleasesIt() throws Exception {
        DataMap bill = receipt();
        // A null FrozenDocId asks for a new frozen bill.
        bill.put("FrozenDocId", ids.createNullIdentifier());
        // QueryParams is in this package; its name holds the barcode, which starts with "991001",
        // and its info holds the id later used to read and release the bill.
        QueryParams frozen = (QueryParams) access.freezeReceiptEditorInDatabase(record("Editor", record(), "Receipt", bill));
        assertTrue(frozen.name.startsWith("991001"));
        assertEquals(frozen.info, ((QueryParams) access.findFrozenReceiptByBarcode(frozen.name)).info);
        // The frozen editor is read back by that id with its one receipt line.
        assertEquals(1, access.getOneFrozenReceiptEditorFromDatabase(frozen.info, false).getRecord("Receipt").getList("DocItems").size());
        // releasing hands the bill to this POS; it stays parked
        access.releaseFrozenBill(frozen.info);
        // After release, the bill is still found by its barcode.
        assertEquals(frozen.info, ((QueryParams) access.findFrozenReceiptByBarcode(frozen.name)).info);
    }

    @Test
    void readsARecipeTreeWithTheRecipesOfItsIngredients() throws Exception {
        // Packet 10 contains ingredient 11 (quantity 2), and 11 contains 12 (quantity 1), so the
        // tree has two levels.
        sql.createStatement().executeUpdate("INSERT INTO Ingredient (PacketId, IngredientId, Quantity, Type, IsAuto) VALUES (10, 11, 2, 1, 1), (11, 12, 1, 1, 1)");
        // the program's product source (ProductManager) gives the ingredients' product records
        List<Object> looked = new ArrayList<>();
        // The proxy answers every ProductSource call by recording the identifier in args[0] and
        // returning a record holding only that ProductId.
        AppSettings.getInstance().setProductSource((ProductSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProductSource.class}, (proxy, m, args) -> {
                    looked.add(ids.getIntValue((ProductRef2) args[0]));
                    return record("ProductId", args[0]);
                }));
        // Loading packet 10's tree gives one top-level entry, ingredient 11, and the product
        // source is asked for 11 and then 12, in that order.
        List<RecipeTemplateList> tree = access.loadDocumentTree(ids.createIntIdentifier(10), true);
        assertEquals(1, tree.size());
        assertEquals(11, ids.getIntValue(tree.get(0).getTemplate().getId()));
        assertEquals(Arrays.asList(11, 12), looked);
        // The product source is reset, so later tests do not call the proxy.
        AppSettings.getInstance().setProductSource(null);
    }
}
