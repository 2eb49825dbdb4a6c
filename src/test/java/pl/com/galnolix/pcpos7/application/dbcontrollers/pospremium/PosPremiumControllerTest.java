package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pos72db.UnitNameDao;
import unnamed.Callback;
import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataAccess2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;

// The POS database controller as the factory makes it and the services use it: through DataAccess2.
class PosPremiumControllerTest {

    @Test
    void writesAndReadsAUnitThroughDataAccess2(@TempDir Path dir) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        String url = "jdbc:mssql-h2:mem:ppcUnit;DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url, "sa", "pos")) {
            SchemaLoader.load(con, "pos72.sql");
            con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 1)");
        }
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, ("[LocalDatabase]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        // the program hands its identifier factory to the POS-database DAOs at start-up
        IdentifierFactory ids = IdentifierFactories.create();
        PremiumRegistry.setDialect(ids);
        UnitNameDao.setContext(ids);

        DataAccess2 access = PosPremiumControllerFactory.create(config, false, "POS1", new Callback());
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        unit.put("IsDeleted", Boolean.FALSE);
        DataRecord saved = access.saveUnit(unit);
        assertEquals("szt", access.getUnit(saved.getRef("UnitNameId")).getString("Name"));
        assertEquals(1, ids.getIntValue(access.getStation()));
        access.close();
    }
}
