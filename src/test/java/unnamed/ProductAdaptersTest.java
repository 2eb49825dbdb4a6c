/*
 * Every collaborator is a proxy built by fake, so each test decides per method name whether a call
 * returns a value, computes one from its first argument, or throws. The last test instead loads a
 * real VatRateList from two records.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

// The DataService adapters: a barcode used by another product, a product without LastUpdate, failures wrapped.
class ProductAdaptersTest {

    /**
     * An Exception answer is thrown and a Function answer is applied to the first argument. Any
     * other answer is returned as it is, and methods not in the map get null.
     */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object v = answers.get(m.getName());
            if (v instanceof Exception) {
                throw (Exception) v;
            }
            return v instanceof java.util.function.Function ? ((java.util.function.Function<Object, Object>) v).apply(a[0]) : v;
        }));
    }

    @Test
    void findCodesUsedElsewhereReadLastUpdateAndWrapFailures() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        // Index 0 gives code 590 with id 1 and index 1 gives code 591 with id 2, so 591 belongs to
        // product 2.
        BarcodeCache cache = fake(BarcodeCache.class, Map.of("getCount", 2,
                "getCode", (java.util.function.Function<Object, Object>) i -> "59" + i,
                "getId", (java.util.function.Function<Object, Object>) i -> ids.createIntIdentifier((Integer) i + 1)));
        ServiceException down = new ServiceException("down");
        DataService service = fake(DataService.class, Map.of("getBarcodeCache", cache, "getProductRecord", new DataMap()));
        ProductQueryAdapter query = new ProductQueryAdapter(service);
        // 591 is held by id 2, so it counts as used elsewhere for product 1 but not for product 2
        // itself.
        assertTrue(query.isCodeUsedElsewhere("591", ids.createIntIdentifier(1)));
        assertFalse(query.isCodeUsedElsewhere("591", ids.createIntIdentifier(2)));
        // An empty product record has no LastUpdate, and the adapter answers null instead of
        // failing.
        assertNull(new ProductStockAdapter(service).getLastUpdate(ids.createIntIdentifier(1)));

        DataService failing = fake(DataService.class, Map.of("getProductRecord", down, "getProduct", down));
        // The ServiceException is kept as the cause, not replaced, as assertSame checks.
        assertSame(down, assertThrows(ProductSummaryException.class,
                () -> new ProductStockAdapter(failing).getProductSummary(ids.createIntIdentifier(1))).getCause());
        ProductAdditionalException e = assertThrows(ProductAdditionalException.class,
                () -> new ProductAdditionalDsAdapter(failing).getProduct(ids.createIntIdentifier(1)));
        assertEquals("Blad odczytu towaru", e.getMessage());
    }

    @Test
    void printoutUnlicensedLocksAddedAndPartyAndCardFailures() {
        ServiceException down = new ServiceException("down");
        CustomerCardService cards = fake(CustomerCardService.class, Map.of("getCardTypes", new ReceiptException2("no types")));
        DataService service = fake(DataService.class, Map.of("isInvoicePartyEditLocked", false,
                "createInvoiceParty", down, "getCardService", cards));
        ProductDataAdapter adapter = new ProductDataAdapter(service);
        assertFalse(adapter.isPrintoutAvailable());
        assertFalse(adapter.isInvoicePartyEditLocked());
        // The global settings flag alone turns the lock on while the service still answers false.
        // The finally block puts it back, so later tests see the unlocked state.
        AppSettings.getInstance().setInvoicePartyEditLocked(true);
        try {
            assertTrue(adapter.isInvoicePartyEditLocked());
        } finally {
            AppSettings.getInstance().setInvoicePartyEditLocked(false);
        }
        // createInvoiceParty rethrows the service failure as ReceiptException2, with the original
        // as its cause.
        assertSame(down, assertThrows(ReceiptException2.class, () -> adapter.createInvoiceParty(null)).getCause());
        // A card service that throws yields an empty array, not an exception.
        assertEquals(0, adapter.getCardTypes().length);
    }

    // The zero rate among the rates of the host's VAT store (VatRateRepository, whose cursor gives VatRate records).
    @Test
    void findsTheZeroVatRate() throws Exception {
        VatRateList rates = new VatRateList();
        DataRecord[] records = new DataRecord[2];
        for (int i = 0; i < 2; i++) {
            // 23 - 23 * i gives 23 for id 1 and 0 for id 2, so the zero rate to find is id 2.
            records[i] = TaxRatesFactory.of(IdentifierFactories.create().createIntIdentifier(i + 1), AmountFactory.of(23 - 23 * i), false).getRecord();
        }
        rates.load(RecordUtils.toCursor(records));
        DataService service = fake(DataService.class, Map.of("getVatRates", new VatRateRepository(null, null, rates)));
        assertEquals(0, new ProductAdditionalDsAdapter(service).getZeroVatRate().getId().compareTo(IdentifierFactories.create().createIntIdentifier(2)));
    }
}
