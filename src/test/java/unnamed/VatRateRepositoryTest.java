/*
 * Drives VatRateRepository through a DataAccess2 faked by a dynamic proxy that answers each call
 * from a name-keyed map of lambdas. The steps share one listener list and one VatRateList, so
 * their order matters: reload has to register the listener before its load event fills the cache.
 * The save and the failing delete then run against that filled state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

// The VAT-rate cache: filled by the engine's load event, a miss read through the engine, save and delete errors wrapped.
class VatRateRepositoryTest {

    interface Call {
        Object apply(Object[] args) throws Exception;
    }

    /**
     * Calls are dispatched by method name only, so overloads share an entry. A method with no
     * entry in calls fails with a NullPointerException, because calls.get returns null.
     */
    static DataAccess2 engine(HashMap<String, Call> calls) {
        return (DataAccess2) Proxy.newProxyInstance(DataAccess2.class.getClassLoader(), new Class<?>[] {DataAccess2.class},
                (proxy, method, args) -> calls.get(method.getName()).apply(args));
    }

    private static DataMap rate(ProductRef2 id, String value) {
        DataMap r = new DataMap();
        r.put("VatRateId", id);
        r.put("Value", new BigDecimal(value));
        return r;
    }

    @Test
    void cachesReadsSavesAndDeletes() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        ArrayList<DataListener2> listeners = new ArrayList<DataListener2>();
        HashMap<String, Call> calls = new HashMap<String, Call>();
        calls.put("addListener", a -> listeners.add((DataListener2) a[0]));
        calls.put("getVatRate", a -> rate((ProductRef2) a[0], "8"));
        // The engine answers every write with a record carrying id 4, and the assertion after
        // saveVatRate expects that id on the saved TaxRates.
        calls.put("writeVatRate", a -> rate(ids.createIntIdentifier(4), "5"));
        calls.put("deleteVatRate", a -> {
            throw new DatabaseException("in use");
        });
        VatRateList store = new VatRateList();
        VatRateRepository rates = new VatRateRepository(engine(calls), null, store);

        rates.reload();
        assertEquals(DataType.VAT_RATE, listeners.get(0).getType());
        listeners.get(0).load(RecordUtils.toCursor(new DataRecord[] {rate(ids.createIntIdentifier(1), "23")}), true);
        // Rates are compared with compareTo, so only the numeric value has to match, not its
        // scale.
        assertEquals(0, rates.getVatRate(ids.createIntIdentifier(1)).getRate().compareTo(AmountFactory.of(new BigDecimal("23"))));
        // Id 2 was not in the load event, so this rate of 8 can only come from the engine's
        // getVatRate.
        assertEquals(0, rates.getVatRate(ids.createIntIdentifier(2)).getRate().compareTo(AmountFactory.of(new BigDecimal("8"))));

        TaxRates added = TaxRatesFactory.create(rate(ids.createNullIdentifier(), "5"));
        rates.saveVatRate(added);
        assertEquals(0, added.getId().compareTo(ids.createIntIdentifier(4)));
        assertThrows(StorageException.class, () -> rates.deleteVatRate(ids.createIntIdentifier(1)));
        assertEquals(1, rates.iterator().hasNext() ? 1 : 0);
    }
}
