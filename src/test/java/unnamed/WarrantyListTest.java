/*
 * Checks two fixed catalogues by turning each iterator into one string per item and comparing the
 * result with an expected list. Count, order, ids, names and two-decimal prices all have to match:
 * WarrantyList gives three warranties, and TariffCatalog gives exactly four phones for tariff 2.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class WarrantyListTest {

    @Test
    void offersThreeWarranties() {
        List<String> seen = new ArrayList<String>();
        for (Iterator<WarrantyOptionItem> it = new WarrantyList().getOptions(); it.hasNext();) {
            WarrantyOptionItem o = it.next();
            seen.add(IdentifierFactories.create().getIntValue(o.getId()) + " " + o.getName() + " " + o.getPrice().format(2));
        }
        assertEquals(List.of("1 Gwarancja 12-mieś 0.00", "2 Gwarancja 24-mieś 90.00", "3 Gwarancja 36-mieś 150.00"), seen);
    }

    @Test
    void tariffListsOnlyItsOwnPhones() {
        List<String> seen = new ArrayList<String>();
        for (Iterator<ProductItem> it = new TariffCatalog().getProducts(IdentifierFactories.create().createIntIdentifier(2)); it.hasNext();) {
            ProductItem p = it.next();
            seen.add(p.getCode() + " " + p.getPrice().format(2));
        }
        assertEquals(List.of("100000 1.00", "100001 1.00", "100002 199.99", "100003 399.99"), seen);
    }
}
