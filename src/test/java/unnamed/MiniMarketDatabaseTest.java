package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The back-office database on pos72: create, initialize (cache read), a unit saved and read through a task, shutdown.
class MiniMarketDatabaseTest {

    @Test
    void openSaveUnitAndShutdown(@TempDir Path dir) throws Exception {
        String url = "jdbc:mssql-h2:mem:miniMarket;DB_CLOSE_DELAY=-1";
        Class.forName("h2bridge.BridgeDriver");
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pos72.sql");
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0)");
            con.createStatement().executeUpdate("INSERT INTO UnitName (Name, Precission, IsActive) VALUES ('kg', 3, 1)");
            con.createStatement().executeUpdate("INSERT INTO Category (Name, IsActive) VALUES ('Kolor', 1)");
        }
        IdentifierFactory ids = IdentifierFactories.create();
        pl.com.galnolix.pos72db.UnitNameDao.setContext(ids);
        DbConnection pool = DbConnection.create(ids, 2, false, "miniMarket", 0);
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        MiniMarketDatabase.setProviders(pool, null, null);
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, "[Application]\nPosName=POS1\n".getBytes("UTF-8"));
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");

        MiniMarketDatabase db = MiniMarketDatabase.create(config, AppContext.getLogger(), CacheMode.ALL, false, false,
                "POS1", DateUtils.of(2026, 3, 2), new DatePeriodHolder());
        db.initialize();
        Iterator<DataRecord> units = db.getUnitIterator();
        assertEquals("kg", units.next().getString("Name"));
        assertEquals("Kolor", db.getCategoryList().get(0).getName());

        DataMap record = new DataMap();
        record.put("UnitNameId", ids.createNullIdentifier());
        record.put("Name", "szt");
        record.put("Precission", Integer.valueOf(0));
        record.put("IsDeleted", Boolean.FALSE);
        UnitOfMeasure unit = UnitFactory.create(record);
        db.saveUnit(unit);
        assertNotNull(unit.getProductRef());
        assertEquals("szt", db.getUnit(unit.getProductRef()).getName());
        db.shutdown();
    }
}
