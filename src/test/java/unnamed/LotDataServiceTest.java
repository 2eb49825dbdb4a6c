package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

// Lots: load, find, reserve (skipped when read-only); storage failures become StorageException.
class LotDataServiceTest {

    interface Call {
        Object apply(Object[] args) throws Exception;
    }

    // A DataAccess2 answering only the named methods.
    static DataAccess2 engine(HashMap<String, Call> calls) {
        return (DataAccess2) Proxy.newProxyInstance(DataAccess2.class.getClassLoader(), new Class<?>[] {DataAccess2.class},
                (proxy, method, args) -> {
                    Call call = calls.get(method.getName());
                    if (call == null) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return call.apply(args);
                });
    }

    @Test
    void loadsReservesAndWrapsFailures() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        ArrayList<Object> reserved = new ArrayList<Object>();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("getBatch", a -> {
            DataList lots = new DataList(ValueType.STRUCT);
            for (int id : new int[] {7, 3}) {
                DataMap lot = new DataMap();
                lot.put("LotId", ids.createIntIdentifier(id));
                lots.add(lot);
            }
            DataMap result = new DataMap();
            result.put("Lots", lots);
            return result;
        });
        calls.put("findLotsByNumber", a -> new DataRecord[0]);
        calls.put("reserveQuantityFromBatch", a -> reserved.add(a[1]));
        calls.put("getBatchByCode", a -> {
            throw new DatabaseException("no connection");
        });
        LotDataService service = new LotDataService(engine(calls));

        Lot[] lots = service.loadLots(ids.createIntIdentifier(1), AmountFactory.ONE, false);
        assertEquals(2, lots.length);
        assertEquals(0, lots[0].getKey().compareTo(ids.createIntIdentifier(7)));
        assertTrue(new KeyComparator(null).compare(lots[1], lots[0]) < 0);
        assertTrue(service.hasNoLots("L1"));

        service.reserveLots(ids.createIntIdentifier(1), AmountFactory.ONE, true);
        service.setReadOnly(true);
        service.reserveLots(ids.createIntIdentifier(1), AmountFactory.ONE, true);
        assertEquals(1, reserved.size());

        assertThrows(StorageException.class, () -> service.findLastLot("L1", AmountFactory.ONE, ids.createIntIdentifier(1)));
    }

    // Summaries leave cleared lots out unless asked; a cancelled reservation goes to the engine, none when read-only.
    @Test
    void summariesAndCancelledReservations() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        ArrayList<Object> cancelled = new ArrayList<Object>();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("findLotsForReceiptItem", a -> {
            DataList lots = new DataList(ValueType.STRUCT);
            for (int clear : new int[] {0, pl.com.galnolix.pos72db.LotClear.CLEARED}) {
                DataMap lot = new DataMap();
                lot.put("LotClear", Integer.valueOf(clear));
                lots.add(lot);
            }
            return lots;
        });
        calls.put("reserveBatch", a -> cancelled.add(a[1]));
        LotDataService service = new LotDataService(engine(calls));
        assertEquals(1, service.findLotSummaries(4, false).size());
        assertEquals(2, service.findLotSummaries(4, true).size());
        service.cancelReservation(ids.createIntIdentifier(1), AmountFactory.ONE);
        service.setReadOnly(true);
        service.cancelReservation(ids.createIntIdentifier(1), AmountFactory.ONE);
        assertEquals(1, cancelled.size());
    }
}
