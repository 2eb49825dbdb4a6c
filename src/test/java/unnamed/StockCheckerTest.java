/*
 * Replaces the application's product source with a proxy that holds a stock of 2. StockChecker
 * then runs against it with source types 10, 1007 and 99, and the dialog messages are collected in
 * a list. The global source is set back to null at the end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Stock check before a sale: only the sale source types read stock; a shortage shows the stock and fails.
class StockCheckerTest {

    @Test
    void checksStockForSaleTypes() {
        Amount stock = AmountFactory.of(2);
        AppSettings.getInstance().setProductSource((ProductSource) Proxy.newProxyInstance(ProductSource.class.getClassLoader(),
                new Class<?>[] {ProductSource.class}, (proxy, method, args) -> {
                    if (args[0] == null) {
                        throw new StorageException("no product", "", null);
                    }
                    // getStock returns the fixed stock. Any other method is answered as
                    // availability: true when the requested amount in args[1] is at most 2.
                    return method.getName().equals("getStock") ? stock : Boolean.valueOf(((Amount) args[1]).compareTo(stock) <= 0);
                }));
        ArrayList<String> shown = new ArrayList<String>();
        MessageDialog dialog = (title, message) -> shown.add(message);
        ProductRef2 product = IdentifierFactories.create().createIntIdentifier(1);

        assertTrue(StockChecker.checkStockForSale(product, AmountFactory.of(1), 10, dialog));
        // 5 exceeds the stock of 2 under type 1007, so the check fails and shows one message. The
        // same amount under type 99 passes without reading stock.
        assertFalse(StockChecker.checkStockForSale(product, AmountFactory.of(5), 1007, dialog));
        assertTrue(StockChecker.checkStockForSale(product, AmountFactory.of(5), 99, dialog));
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).endsWith(stock.toString()));
        // With a null product the proxy throws StorageException, yet the result is false rather
        // than an exception.
        assertFalse(StockChecker.isStockAvailable(null, AmountFactory.of(1)));
        AppSettings.getInstance().setProductSource(null);
    }
}
