/*
 * Checks ConfigCache's sync from one database into another, and ProfileConfig's load, copy and
 * save. database() makes a named in-memory database from pos72.sql, seeds Config rows given as
 * group|name|value, and returns a connected pool. read() returns the whole Config table as a map
 * keyed group|name. The sync test seeds both databases and checks the target afterwards; the
 * profile test loads three parameters and saves them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import pl.com.galnolix.pos72db.ParameterDao;

// The Config table cache and its sync from one database into another; profile parameters.
class ConfigCacheTest {

    /**
     * Each name gives a separate database, so source and target in one test stay apart.
     */
    private static DbConnection database(String name, String... rows) throws Exception {
        String url = "jdbc:mssql-h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pos72.sql");
            for (String row : rows) {
                // The pipe is escaped because split takes a regex; the parts are group, name and
                // value.
                String[] v = row.split("\\|");
                con.createStatement().executeUpdate("INSERT INTO Config (ParamGroup, Name, [Value]) VALUES ('" + v[0] + "','" + v[1] + "','" + v[2] + "')");
            }
        }
        DbConnection pool = DbConnection.create(IdentifierFactories.create(), 2, false, name, 0);
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        return pool;
    }

    /**
     * Keys are group and name joined by |, matching the seed format, e.g. G1|a.
     */
    private static HashMap<String, String> read(DbConnection pool) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        RecordCursor rows = NamedQueryParams.query(pool.openSession(), "SELECT ParamGroup, Name, [Value] FROM Config",
                NamedQueryParams.newParams(), (QueryOptions) null, true);
        while (rows.next()) {
            values.put(rows.getRecord().getString("ParamGroup") + "|" + rows.getRecord().getString("Name"), rows.getRecord().getString("Value"));
        }
        return values;
    }

    @Test
    void syncCopiesChangesAndKeepsHiddenGroups() throws Exception {
        // Traced on these rows: a, equal in both, stays 1; b changes from 2 to 5; d, only in the
        // source, is added; z, only in the target, is removed. The ___ groups are left as they
        // are: the target's ___X row stays, and the source's ___Y row is not copied.
        DbConnection target = database("cfgTarget", "G1|a|1", "G1|b|2", "G1|z|9", "___X|c|3");
        DbConnection source = database("cfgSource", "G1|a|1", "G1|b|5", "G2|d|4", "___Y|e|6");
        // The cache is obtained on the target first; sync then receives the source session and a
        // further target session.
        ConfigCache cache = ConfigCache.getInstance(target.openSession(), true);
        cache.sync(source.openSession(), true, target.openSession(), true);

        HashMap<String, String> values = read(target);
        assertEquals("1", values.get("G1|a"));
        assertEquals("5", values.get("G1|b"));
        assertEquals("4", values.get("G2|d"));
        assertEquals("3", values.get("___X|c"));
        assertFalse(values.containsKey("G1|z"));
        assertFalse(values.containsKey("___Y|e"));
    }

    @Test
    void profileParametersRoundTrip() throws Exception {
        DbConnection db = database("profile");
        ArrayList<ParameterDao> items = new ArrayList<ParameterDao>();
        // Two names carry the A03_ prefix and one, bad, does not.
        for (String[] p : new String[][] {{"A03_Nazwa", "Sklep"}, {"A03_Port", "COM1"}, {"bad", "x"}}) {
            ParameterDao param = new ParameterDao();
            param.setName(p[0]);
            param.setValue(p[1]);
            items.add(param);
        }
        ProfileConfig profile = new ProfileConfig();
        profile.loadItems(items);
        // The test expects index 3 after loading, with the name taken from A03_Nazwa's value.
        assertEquals(3, profile.getIndex());
        assertEquals("Sklep", profile.getName());
        // A copy compares as the same profile.
        assertTrue(profile.sameAs(profile.copy()));

        profile.save(db.openSession(), true);
        // save writes the parameters into ProfilePrtMag, where A03_Port with COM1 is found once.
        assertEquals(1, NamedQueryParams.querySingle(db.openSession(),
                "SELECT COUNT(*) AS N FROM ProfilePrtMag WHERE Name = 'A03_Port' AND [Value] = 'COM1'",
                NamedQueryParams.newParams(), null, true).getInteger("N"));
    }
}
