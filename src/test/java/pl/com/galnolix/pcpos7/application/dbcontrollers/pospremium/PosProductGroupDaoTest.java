package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.SchemaLoader;

class PosProductGroupDaoTest {

    @Test
    void assignsAndRemovesProductGroupsOfAPos() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:posGroups", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        ProductRef2 pos = ids.createIntIdentifier(3);
        ProductRef2 group = ids.createIntIdentifier(7);

        // assigning twice leaves one link
        PosProductGroupDao.assignGroup(pos, group, s, false);
        PosProductGroupDao.assignGroup(pos, group, s, false);
        RecordCursor links = PosProductGroupDao.selectByPos(pos, s, false);
        assertTrue(links.next());
        assertEquals(group, links.getRecord().getRef("GroupId"));
        assertFalse(links.next());

        PosProductGroupDao.removeGroup(pos, group, s, false);
        assertFalse(PosProductGroupDao.selectByPos(pos, s, false).next());
        con.close();
    }
}
