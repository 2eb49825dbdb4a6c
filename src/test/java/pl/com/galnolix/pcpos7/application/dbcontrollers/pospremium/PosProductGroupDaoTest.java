/*
 * Assigns and removes product groups of a POS through the PosAdmin data source, opened the way the
 * application opens it: from an ini file whose Database section names the driver and the
 * connection string. The test's own connection only loads the schema. The data source opens its
 * own connection to the same named in-memory database.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.ConnectionSource;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.PosAdminDataSource;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;

// The product groups of a POS, through the PosAdmin data source as the start registers it.
class PosProductGroupDaoTest {

    @Test
    void assignsAndRemovesProductGroupsOfAPos(@TempDir Path dir) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the
        // connection opened from the ini sees the schema loaded here.
        String url = "jdbc:mssql-h2:mem:posGroups;DB_CLOSE_DELAY=-1";
        Connection con = DriverManager.getConnection(url, "sa", "pos");
        SchemaLoader.load(con, "pos72.sql");
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, ("[Database]\nDrivers=h2bridge.BridgeDriver\nConnectString=" + url
                + "\nUserName=sa\nSerialNo=pos\nMaxCursors=10\n").getBytes("UTF-8"));
        Config config = ConfigLoader.load(ini.toString(), "Application", "UserConfig");
        IdentifierFactory ids = IdentifierFactories.create();
        // Registration has to happen before ConnectionSource.open builds the data source.
        PosAdminSources.register();
        PosAdminDataSource admin = ConnectionSource.open(ids, config, "Database").getData();
        ProductRef2 pos = ids.createIntIdentifier(3);
        ProductRef2 group = ids.createIntIdentifier(7);

        // assigning twice leaves one link, found among the groups of the POS
        admin.assignProductGroup(group, pos);
        // The repeated call checks that assigning the same group again adds no second link.
        admin.assignProductGroup(group, pos);
        RecordCursor links = admin.selectPosProductGroups(pos);
        assertTrue(links.next());
        assertEquals(group, links.getRecord().getRef("GroupId"));
        assertFalse(links.next());

        admin.removeProductGroup(group, pos);
        assertFalse(admin.selectPosProductGroups(pos).next());
        admin.close();
        con.close();
    }
}
