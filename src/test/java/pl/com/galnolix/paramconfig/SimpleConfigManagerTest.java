/*
 * Each test runs against its own in-memory database, loaded with the pcm72 schema and three tills:
 * 7 and 8 active, 9 inactive. The test builds a connection pool on that database and a
 * SimpleConfigManager over it. It then writes and reads parameters keyed by till, group and name,
 * and checks the till list, reload marks, the typed ConfigParams accessors and forwarding through
 * PosGroupConfigManager. ConfigParams is static, so every test that uses it first sets its manager
 * to the current one.
 */
package pl.com.galnolix.paramconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CardPanelLayout;
import unnamed.ConfigSource;
import unnamed.DbConnection;
import unnamed.IdentifierFactories;
import unnamed.LotServiceException;
import unnamed.PosGroup;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.ReloadParam;
import unnamed.SchemaLoader;

// KasPar parameters through SimpleConfigManager, PosGroupConfigManager, ConfigParams and the tool's delegates.
class SimpleConfigManagerTest {

    /**
     * Incremented for each test so every test gets its own database name. DB_CLOSE_DELAY=-1 keeps
     * an in-memory database alive after its last connection closes, until the JVM ends.
     */
    private static int dbCount = 0;
    private DbConnection pool;
    private SimpleConfigManager manager;
    /**
     * Till 7 as a ProductRef2, for the methods that take an identifier instead of the string key.
     */
    private final ProductRef2 pos7 = IdentifierFactories.create().createIntIdentifier(7);

    @BeforeEach
    void createDatabase() throws Exception {
        String url = "jdbc:mssql-h2:mem:kaspar" + (++dbCount) + ";DB_CLOSE_DELAY=-1";
        // Loads the bridge driver so DriverManager can resolve the jdbc:mssql-h2 URL.
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pcm72.sql");
            // The Numer order differs from the KasaId order, so the till-list test can tell
            // sorting by number from sorting by id. K9 is inactive, so it can show that inactive
            // tills are filtered out.
            con.createStatement().executeUpdate("INSERT INTO Kasa (KasaId, Nazwa, Numer, Typ, Rodzaj, Aktywny) VALUES "
                    + "(7, 'K7', 2, 'DF_PC_POS_7', 3, 1), (8, 'K8', 1, 'DF_PC_POS_7', 3, 1), (9, 'K9', 3, 'DF_PC_POS_7', 3, 0)");
        }
        pool = DbConnection.create(IdentifierFactories.create(), 2, false, "test", 0);
        // Every pool connection opens the same URL as the schema load, so the pool sees the tills
        // inserted above.
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        manager = new SimpleConfigManager(pool, null);
    }

    @Test
    void readWriteRemoveAndMask() throws Exception {
        // Six hundred x characters plus "end" make a 603-character value. Reading it back whole
        // shows that none of it is cut off, and the end marker would be the part lost if it were.
        char[] big = new char[600];
        Arrays.fill(big, 'x');
        String longValue = new String(big) + "end";
        manager.writeConfigValue("7", "UiNonFood", "SalesColumns", longValue);
        manager.writeConfigValue("7", "UiNonFood", "Other", "a");
        manager.writeConfigValue("7", "CardPanels", "Layout", "XMLFile");
        assertEquals(longValue, manager.readConfigValue("7", "UiNonFood", "SalesColumns"));
        // Overwriting with a shorter value must replace the long one completely, not leave a tail
        // behind.
        manager.writeConfigValue("7", "UiNonFood", "SalesColumns", "short");
        assertEquals("short", manager.readConfigValue("7", "UiNonFood", "SalesColumns"));
        manager.removeParam("7", "UiNonFood", "Other");
        assertThrows(ProductLookupException.class, () -> manager.readConfigValue("7", "UiNonFood", "Other"));
        // Removing by mask with the exact name deletes that parameter. Layout in the CardPanels
        // group survives, as the next assertion checks.
        manager.removeParamGroupByMask("7", "UiNonFood", "SalesColumns");
        assertThrows(ProductLookupException.class, () -> manager.readConfigValue("7", "UiNonFood", "SalesColumns"));
        assertEquals("XMLFile", manager.readConfigValue("7", "CardPanels", "Layout"));
        // Writing with a ProductRef2 till instead of the string key is refused with
        // LotServiceException.
        assertThrows(LotServiceException.class, () -> manager.writeConfigValue(pos7, "g", "p", "v"));
    }

    @Test
    void listsActivePosByNumber() throws Exception {
        // Only active tills are listed, ordered by Numer: K8 (number 1) comes before K7 (number
        // 2), and the inactive K9 is left out. The second row is identified by StationName, which
        // carries its number as text.
        RecordCursor c = manager.readPosList(false, null);
        assertTrue(c.next());
        assertEquals("K8", c.getRecord().getString("Name"));
        assertTrue(c.next());
        assertEquals("2", c.getRecord().getString("StationName"));
        assertFalse(c.next());
    }

    @Test
    void reloadMarkThroughDelegate() throws Exception {
        assertFalse(manager.hasReloadMark("", pos7));
        boolean[] opened = new boolean[1];
        // TCfMain gets a rights check that grants only ProfilKasa, and an action that sets
        // opened[0] when it runs.
        TCfMain main = new TCfMain(manager, right -> "ProfilKasa".equals(right), () -> opened[0] = true);
        new ConfigDelegate(main).markForReload("", ReloadParam.ALL_PARAMS, pos7);
        assertTrue(manager.hasReloadMark("", pos7));
        // With ProfilKasa granted by the check above, the listener's action runs and sets the
        // flag.
        new KasaProfileListener(main).actionPerformed(null);
        assertTrue(opened[0]);
        ConfigParams.setConfigManager(manager);
        ConfigParams.setReloadParam("7", "Prices");
        // setReloadParam stores something under group Reload with the given name; the test checks
        // only that the value is not empty.
        assertTrue(manager.readConfigValue("7", "Reload", "Prices").length() > 0);
    }

    @Test
    void panelLayoutSizesAndTypedParams() throws Exception {
        ConfigParams.setConfigManager(manager);
        // With nothing stored, getLayout returns cp_GroupList and also leaves GroupList in the
        // store. Otherwise the read on the next line would throw ProductLookupException.
        assertEquals(CardPanelLayout.cp_GroupList, ConfigParams.getLayout("7"));
        assertEquals("GroupList", manager.readConfigValue("7", "CardPanels", "Layout"));
        ConfigParams.setLayout("7", CardPanelLayout.cp_CategoryList);
        assertEquals(CardPanelLayout.cp_CategoryList, ConfigParams.getLayout("7"));
        // 12 is what is read when GridSizeGrY was never written for till 7.
        assertEquals(12, ConfigParams.getGridSizeGrY("7"));
        ConfigParams.setButtonSizeGrX("7", 5);
        assertEquals(5, ConfigParams.getButtonSizeGrX("7"));
        ConfigParams.writeColumns("7", "Sales", new String[] { "Name", "Price" });
        // The columns come back as an array in the order they were written.
        assertEquals(Arrays.asList("Name", "Price"), Arrays.asList(ConfigParams.readColumns("7", "Sales", null)));
        // readBooleanOrDefault falls back to the given true while the flag is absent. After
        // setBooleanParam writes false, readBoolean sees false.
        assertTrue(ConfigParams.readBooleanOrDefault("7", "Flags", "On", true));
        ConfigParams.setBooleanParam("7", "Flags", "On", false);
        assertFalse(ConfigParams.readBoolean("7", "Flags", "On"));
        assertEquals("d", ConfigParams.readParamOrDefault("7", "G", "P", "d"));
    }

    @Test
    void licenceAndSupportChecksStayClosed() {
        ConfigParams.setConnectionProvider(null);
        // Licence and support both read false, whether ConfigParams has no connection provider or
        // has the test pool.
        assertFalse(ConfigParams.isLicensed());
        ConfigParams.setConnectionProvider(pool);
        assertFalse(ConfigParams.isLicensed());
        assertFalse(ConfigParams.isSupportActive());
    }

    @Test
    void posGroupManagerForwardsToSource() throws Exception {
        // An anonymous ConfigSource forwards each call to the manager, except readPosGroups, which
        // returns an empty list, so PosGroupConfigManager knows no groups.
        ConfigSource source = new ConfigSource() {
            public String readConfigValue(String pos, String group, String param) throws ProductLookupException {
                return manager.readConfigValue(pos, group, param);
            }
            public void writeConfigValue(String pos, String group, String param, String value) throws LotServiceException {
                manager.writeConfigValue(pos, group, param, value);
            }
            public void removeParam(String pos, String group, String param) throws LotServiceException {
                manager.removeParam(pos, group, param);
            }
            public RecordCursor readPosList(boolean desktop) throws LotServiceException {
                return manager.readPosList(desktop, null);
            }
            public ArrayList<PosGroup> readPosGroups(boolean includeMissing) {
                return new ArrayList<>();
            }
            public boolean hasReloadMark(String configGroup, ProductRef2 pos) {
                return manager.hasReloadMark(configGroup, pos);
            }
        };
        PosGroupConfigManager groups = new PosGroupConfigManager(source, null);
        groups.writeConfigValue("7", "G", "P", "v");
        assertEquals("v", groups.readConfigValue("7", "G", "P"));
        // markForReload on the group manager lands in the manager's store, since hasReloadMark
        // through the source then finds the mark.
        groups.markForReload("", ReloadParam.ALL_PARAMS, pos7);
        assertTrue(groups.hasReloadMark("", pos7));
        assertTrue(groups.readPosList(false, null).next());
        assertThrows(ProductLookupException.class, () -> groups.readConfigValue("7", "G", "missing"));
        // Unlike on the plain manager, removeParamGroupByMask through the group manager is refused
        // with LotServiceException.
        assertThrows(LotServiceException.class, () -> groups.removeParamGroupByMask("7", "G", "P"));
    }
}
