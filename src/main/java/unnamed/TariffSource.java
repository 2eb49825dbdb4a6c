/*
 * Iterates the tariffs on offer and, for a given tariff id, the phones sold with it.
 */
package unnamed;

import java.util.Iterator;

/**
 * The tariffs on offer and the phones sold with each.
 */
public interface TariffSource {

    Iterator<TariffItem> getTariffs();

    Iterator<ProductItem> getProducts(ProductRef2 tariffId);
}
