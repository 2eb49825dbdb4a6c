/*
 * Checks two sort orders. ItemOrderComparator orders sale items from the highest tax rate down and
 * puts a tax-free item after a zero-rate one. ItemComparator on the barcode field sorts by Polish
 * collation. Items are dynamic proxies that answer only the getters these comparators read.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ItemOrderComparatorTest {

    /**
     * The proxy's equals is identity, so assertEquals on the lists compares the exact instances.
     * getTaxRates returns the prepared rates, and every other call returns null.
     */
    private static SaleItem item(int rate, boolean taxFree) {
        TaxRates tax = new TaxRates();
        tax.setRate(AmountFactory.of(rate));
        tax.setTaxFree(taxFree);
        return (SaleItem) java.lang.reflect.Proxy.newProxyInstance(SaleItem.class.getClassLoader(), new Class<?>[] {SaleItem.class},
                (proxy, m, args) -> m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("getTaxRates") ? tax : null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void sortsByVatRateDescendingTaxFreeLast() {
        // r0 and zw share rate 0, so only the tax-free flag separates them.
        SaleItem r8 = item(8, false), r23 = item(23, false), zw = item(0, true), r0 = item(0, false);
        List<SaleItem> items = new ArrayList<>(Arrays.asList(r8, zw, r23, r0));
        items.sort(new ItemOrderComparator(null));
        assertEquals(Arrays.asList(r23, r8, r0, zw), items);
    }

    @Test
    @SuppressWarnings("unchecked")
    void sortsItemsByBarcodeInPolishOrder() {
        List<Item> items = new ArrayList<>();
        // By plain char codes "ą1" (U+0105) would sort after "b1", so the expected order depends
        // on letter collation.
        for (String code : new String[] {"b1", "ą1", "a1"}) {
            items.add((Item) java.lang.reflect.Proxy.newProxyInstance(Item.class.getClassLoader(), new Class<?>[] {Item.class},
                    (proxy, m, args) -> m.getName().equals("getBarcode") ? code : null));
        }
        items.sort(new ItemComparator(SortField.BARCODE, 0, null));
        List<String> codes = new ArrayList<>();
        items.forEach(i -> codes.add(i.getBarcode()));
        assertEquals(Arrays.asList("a1", "ą1", "b1"), codes);
    }
}
