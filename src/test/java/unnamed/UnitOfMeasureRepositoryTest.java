/*
 * Builds a UnitOfMeasureRepository on a DataAccess2 proxy whose methods are lambdas looked up by
 * name. It captures the listener the repository registers and feeds it two records, which fill the
 * UnitList. Lookups, save, delete and iteration are then checked against that list and the proxy's
 * fixed answers.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

// The unit cache: filled by the engine's load events, read from the cache first, saved and deleted through the engine.
class UnitOfMeasureRepositoryTest {

    /**
     * Lets a lambda throw checked exceptions, such as the DatabaseException from deleteUnit, which
     * a plain Function could not.
     */
    interface Call {
        Object apply(Object[] args) throws Exception;
    }

    // A DataAccess2 answering only the named methods.
    static DataAccess2 engine(HashMap<String, Call> calls) {
        // A method missing from the map makes calls.get return null, so the call ends in
        // NullPointerException. Every method the repository touches has to be listed.
        return (DataAccess2) Proxy.newProxyInstance(DataAccess2.class.getClassLoader(), new Class<?>[] {DataAccess2.class},
                (proxy, method, args) -> calls.get(method.getName()).apply(args));
    }

    private static DataMap unit(ProductRef2 id, String name) {
        DataMap r = new DataMap();
        r.put("UnitNameId", id);
        r.put("Name", name);
        return r;
    }

    @Test
    void cachesLoadsSavesAndDeletes() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        ArrayList<DataListener2> listeners = new ArrayList<DataListener2>();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("addListener", a -> listeners.add((DataListener2) a[0]));
        calls.put("getUnit", a -> unit((ProductRef2) a[0], "kg"));
        calls.put("saveUnit", a -> unit(ids.createIntIdentifier(9), "l"));
        calls.put("deleteUnit", a -> {
            throw new DatabaseException("in use");
        });
        calls.put("acceptsType", a -> a[0] == DataType.UNIT_NAME);
        UnitList store = new UnitList();
        UnitOfMeasureRepository units = new UnitOfMeasureRepository(engine(calls), null, store);

        units.reload();
        // The cursor of two records is passed with true to the first captured listener, which
        // fills the store with ids 1 and 2.
        listeners.get(0).load(RecordUtils.toCursor(new DataRecord[] {unit(ids.createIntIdentifier(1), "szt"),
                unit(ids.createIntIdentifier(2), "op")}), true);
        assertEquals(2, store.size());
        assertEquals("szt", units.getUnit(ids.createIntIdentifier(1)).getName());
        // Id 5 is not cached, so the lookup reaches the engine's getUnit, which answers kg for any
        // id.
        assertEquals("kg", units.getUnit(ids.createIntIdentifier(5)).getName());

        UnitOfMeasure added = UnitFactory.create(unit(ids.createNullIdentifier(), "l"));
        units.saveUnit(added);
        // The id the engine's saved record carries, 9, is written back into the unit that started
        // with a null identifier.
        assertEquals(0, added.getProductRef().compareTo(ids.createIntIdentifier(9)));
        // The engine's DatabaseException reaches the caller as StorageException.
        assertThrows(StorageException.class, () -> units.deleteUnit(ids.createIntIdentifier(1)));
        assertTrue(units.isEditable());

        // Only two records come back here, so neither the saved unit nor the one fetched for id 5
        // was added to what the iterator walks.
        CashierChangeListener it = units.iterator();
        int n = 0;
        while (it.hasNext()) {
            assertFalse(((DataRecord) it.next()).getString("Name").isEmpty());
            n++;
        }
        assertEquals(2, n);
    }
}
