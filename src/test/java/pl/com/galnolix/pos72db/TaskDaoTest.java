/*
 * Exercises the POS-schema data access layer against a fresh in-memory database for each test.
 * Setup loads pos72.sql into a new named database and opens a pool over it. The tests then write
 * tasks, stores, document status changes, POS records and scales through the DAOs, and check them
 * by reading them back or by counting rows with SQL. A single IdentifierFactory builds every key
 * passed in and is also installed as the DAOs' resolver or id mapper, so it must be set before the
 * first DAO call.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DuplicateNameException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// The foundation's SQL helpers, sessions and records, through TaskDao on the POS schema.
class TaskDaoTest {

    /**
     * JUnit makes a new instance for every test, so only a static counter can give each test its
     * own database name (task1, task2, and so on).
     */
    private static int dbCount = 0;
    /**
     * Builds every identifier the tests pass in and turns returned identifiers back into ints.
     * Setup installs the same instance as TaskDao's resolver.
     */
    private final IdentifierFactory ids = IdentifierFactories.create();
    /**
     * Pool over the current test's database, rebuilt in setup; each DAO call below opens its own
     * session from it.
     */
    private DbConnection pool;

    @BeforeEach
    void createDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the schema connection closes,
        // so the pool's later connections still see the loaded tables.
        String url = "jdbc:mssql-h2:mem:task" + (++dbCount) + ";DB_CLOSE_DELAY=-1";
        // Loads the bridge driver class so DriverManager can resolve the jdbc:mssql-h2 URL before
        // the first getConnection.
        Class.forName("h2bridge.BridgeDriver");
        // The schema goes in over a short-lived connection; the tables outlive it only because of
        // the close delay in the URL.
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            SchemaLoader.load(con, "pos72.sql");
        }
        // The pool gets its connection provider and is connected before any session is opened from
        // it.
        pool = DbConnection.create(ids, 2, false, "test", 0);
        // Every connection the pool opens reaches the same named in-memory database that was just
        // loaded.
        pool.setConnectionProvider(() -> DriverManager.getConnection(url, "sa", ""));
        pool.connect();
        // The resolver is set through a static call, so it is set again in every test to the
        // current factory.
        TaskDao.setResolver(ids);
    }

    /**
     * Builds a task for posid 3 with status 1, tasktype 7 and one Params entry. A null paramValue
     * leaves the key out of the parameter map altogether rather than storing a null under it.
     */
    private DataMap task(String paramName, String paramValue) {
        DataMap param = new DataMap();
        param.put("paramName", paramName);
        if (paramValue != null) {
            param.put("paramValue", paramValue);
        }
        // Params is a STRUCT-typed list holding the single parameter map.
        DataList params = new DataList(ValueType.STRUCT);
        params.add(param);
        DataMap task = new DataMap();
        task.put("posid", ids.createIntIdentifier(3));
        task.put("status", 1);
        task.put("tasktype", 7);
        task.put("Params", params);
        return task;
    }

    /**
     * Runs a one-row query on a fresh session and reads the column aliased N, so every SQL passed
     * in must name its count AS N.
     */
    private int count(String sql) throws DbException {
        return NamedQueryParams.querySingle(pool.openSession(), sql, NamedQueryParams.newParams(), null, true)
                .getInteger("N");
    }

    @Test
    void createsTaskWithGeneratedKeyAndReadsItBack() throws Exception {
        ProductRef2 first = TaskDao.createTask(task("file", "a.txt"), ids, "create", pool.openSession(), true);
        ProductRef2 second = TaskDao.createTask(task("file", "b.txt"), ids, "create", pool.openSession(), true);
        // Keys are generated one after the other, so if the first task gets 1, the second gets 2.
        assertEquals(ids.getIntValue(first) + 1, ids.getIntValue(second));

        // loadTask is checked only on a header field; the parameter row is confirmed separately
        // with SQL on its value.
        DataRecord read = TaskDao.loadTask(second, pool.openSession(), true);
        assertEquals(7, read.getInteger("tasktype"));
        assertEquals(1, count("SELECT COUNT(*) AS N FROM TaskParam WHERE paramValue = 'b.txt'"));
    }

    @Test
    void missingFieldRollsBackTheWholeTask() throws Exception {
        // The parameter record lacks paramValue: the header insert is rolled back.
        assertThrows(DbException.class,
                () -> TaskDao.createTask(task("file", null), ids, "create", pool.openSession(), true));
        // A DataMap asked for a key it doesn't hold throws RecordException. That is the same gap
        // the parameter record has here.
        assertThrows(RecordException.class, () -> new DataMap().getString("absent"));
        // The count runs on a new session, so zero rows means nothing of the failed task was
        // committed.
        assertEquals(0, count("SELECT COUNT(*) AS N FROM Task"));
    }

    @Test
    void bindsRepeatedNamesAndNullsAndCommits() throws Exception {
        // One session holds the explicit transaction. The row is checked only after commit and
        // close, and through another session.
        DbConnection3 session = pool.openSession();
        session.beginTransaction();
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        // The name v is added once but appears three times in the SQL, so posid, status and
        // tasktype all receive 5.
        params.add(NamedQueryParams.param("v", 5));
        // The String cast picks the String overload of param, binding ext as an SQL NULL.
        params.add(NamedQueryParams.param("ext", (String) null));
        NamedQueryParams.execute(session, "INSERT INTO Task(posid,status,tasktype,completed,externalid,creation,lastupdate)"
                + " VALUES (:v,:v,:v,0,:ext,getdate(),getdate())", params, "", false);
        session.commit();
        session.close();
        // One matching row confirms both the repeated binding of v and the NULL in externalid.
        assertEquals(1, count("SELECT COUNT(*) AS N FROM Task WHERE posid = 5 AND tasktype = 5 AND externalid IS NULL"));
    }

    @Test
    void savesStoresAndChainsDocumentStatusChanges() throws Exception {
        // The same store map is saved twice, with Number changed from 12 to 13 between the saves;
        // the number read back is the second one, 13.
        DataMap store = new DataMap();
        store.put("StoreId", ids.createIntIdentifier(4));
        store.put("Name", "Magazyn");
        store.put("Number", 12);
        StoreDao.saveStore(store, pool.openSession(), ids, "", false, true);
        store.put("Number", 13);
        StoreDao.saveStore(store, pool.openSession(), ids, "", false, true);
        assertEquals(13, StoreDao.getStoreNumber(pool.openSession(), ids.createIntIdentifier(4), ids, true));

        // each change takes the previous change's new status as its old status
        ProductRef2 receipt = ids.createIntArrayIdentifier(2, 9);
        DocStatusChangeDao.recordStatusChange(receipt, 3, pool.openSession(), ids, "", true);
        DocStatusChangeDao.recordStatusChange(receipt, 5, pool.openSession(), ids, "", true);
        // The last change read back joins the two calls: OldStatus 3 comes from the first call's
        // new status, and NewStatus 5 from the second call.
        DataRecord last = DocStatusChangeDao.readLastStatusChange(pool.openSession(), receipt, ids, true);
        assertEquals(3, last.getInteger("OldStatus"));
        assertEquals(5, last.getInteger("NewStatus"));
    }

    @Test
    void registersPosesUnderUniqueNamesAndKeepsTheirParameters() throws Exception {
        // PosDbOperator's mapper is set through a static call before its writes, as TaskDao's
        // resolver is in setup.
        PosDbOperator.setIdMapper(ids);
        DataMap group = new DataMap();
        // A null identifier is given for the key. The record writePosGroup returns carries the
        // PosGroupId that the POS below refers to.
        group.put("PosGroupId", ids.createNullIdentifier());
        group.put("Name", "Sala");
        group.put("IsDeleted", Boolean.FALSE);
        ProductRef2 groupId = PosDbOperator.writePosGroup(group, pool.openSession(), "", true).getRef("PosGroupId");
        DataMap pos = new DataMap();
        pos.put("PrinterId", ids.createNullIdentifier());
        pos.put("PosGroupId", groupId);
        pos.put("PosPremiumType", 1);
        pos.put("Name", "Kasa 1");
        pos.put("IsDeleted", Boolean.FALSE);
        pos.put("Number", 1);
        pos.put("externalId", "");
        // The POS record is keyed by PrinterId, and its new key is read from the returned record
        // under that name.
        ProductRef2 posId = PosDbOperator.writePosWithNameCheck(pos, pool.openSession(), "", true).getRef("PrinterId");
        // The name lookup returns the same key, and the POS's group is the one written above.
        assertEquals(posId, PosDbOperator.readPosIdByName(ids, pool.openSession(), "Kasa 1", true, true));
        assertEquals(groupId, PosDbOperator.readPosGroupId(pool.openSession(), posId, true));
        // a second POS may not take the name
        pos.put("PrinterId", ids.createNullIdentifier());
        // With its key set back to a null identifier, the map again counts as a new POS, under a
        // name already taken.
        assertThrows(DuplicateNameException.class, () -> PosDbOperator.writePosWithNameCheck(pos, pool.openSession(), "", true));

        // Config parameters are addressed by the POS's int value, a group and a name. COM3 written
        // here is read back unchanged.
        PosDbOperator.writeConfigParam(pool.openSession(), ids.getIntValue(posId), "Drukarka", "Port", "COM3", true);
        assertEquals("COM3", PosDbOperator.readConfigParam(pool.openSession(), ids.getIntValue(posId), "Drukarka", "Port", ids, true));
    }

    @Test
    void writesAScaleListsItAndRewritesItsParameters() throws Exception {
        PosDbOperator.setIdMapper(ids);
        // The parameter is named ClassName, and listScales later reports its value under a
        // ClassName column.
        DataMap port = new DataMap();
        port.put("ParamName", "ClassName");
        port.put("ParamValue", "WagaA");
        DataList params = new DataList(ValueType.STRUCT);
        params.add(port);
        DataMap scale = new DataMap();
        scale.put("Number", 2);
        scale.put("number", 2);
        scale.put("ScaleType", "Waga");
        scale.put("Params", params);
        // The scale is written under the same 5 that listScales is given below, and its new key
        // comes back as Id.
        ProductRef2 scaleId = PosDbOperator.writeScale(scale, 5, pool.openSession(), "", ids, true).getRef("Id");
        // get(0) is the only scale in this database, the one just written.
        DataRecord listed = (DataRecord) PosDbOperator.listScales(pool.openSession(), 5, ids).get(0);
        assertEquals(ids.getIntValue(scaleId), listed.getInteger("Id").intValue());
        assertEquals("WagaA", listed.getString("ClassName"));
        // the parameters changed on a stored scale are written over the old ones
        port.put("ParamValue", "WagaB");
        // With Id set, writeScaleParams targets the stored scale. port is the same object still
        // held in Params, so its changed value goes along.
        scale.put("Id", scaleId);
        PosDbOperator.writeScaleParams(scale, pool.openSession(), ids, true);
        DataRecord read = PosDbOperator.readScaleWithParams(scaleId, pool.openSession(), ids, true);
        // After the rewrite there is one parameter, not two, and it holds WagaB instead of WagaA.
        assertEquals(1, read.getList("Params").size());
        assertEquals("WagaB", ((DataRecord) read.getList("Params").get(0)).getString("ParamValue"));
    }
}
