/*
 * Exercises ProductDiscounts against price lists served by a Proxy of DataAccess. Helpers build
 * list entries, lists with a Priority, and sale lines priced at a given list price. The first test
 * applies the lists to a whole sale and checks prices, line removal and item barcodes. The second
 * prices a single product with no sale.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

// A discount price list applied to a sale: the higher Priority wins, a percent entry reprices from the list price.
class ProductDiscountsTest {

    /**
     * One row of a list's Products: the product id, a fixed Price and a PercentDiscount, with
     * Price 0 wherever the percent is the value under test.
     */
    private static DataMap entry(int product, String price, String percent) {
        DataMap rec = new DataMap();
        rec.put("ProductId", IdentifierFactories.create().createIntIdentifier(product));
        rec.put("Price", new BigDecimal(price));
        rec.put("PercentDiscount", new BigDecimal(percent));
        return rec;
    }

    /**
     * Rows go into a STRUCT-typed DataList under Products, next to the list's Priority.
     */
    private static DataMap priceList(int priority, DataMap... entries) {
        DataList products = new DataList(ValueType.STRUCT);
        for (DataMap e : entries) {
            products.add(e);
        }
        DataMap rec = new DataMap();
        rec.put("Priority", Integer.valueOf(priority));
        rec.put("Products", products);
        return rec;
    }

    /**
     * The line's retail gross price starts at the list price, so any later change comes from
     * applying the discounts.
     */
    private static DocumentLine line(SaleContext sale, int product, String listPrice) {
        DocumentLine line = sale.getSale().createLine();
        ProductItem item = new ProductItem() {
            public String getCode() { return "" + product; }
            public String getName() { return "p" + product; }
            public Amount getPrice() { return AmountFactory.of(new BigDecimal(listPrice)); }
        };
        line.setProduct(new ProductEntry(IdentifierFactories.create().createIntIdentifier(product), item, null));
        line.setRetailPriceGross(item.getPrice());
        sale.getSale().addLine(line, true);
        return line;
    }

    @Test
    void appliesPriceListToSale() throws Exception {
        // The handler ignores the method and its arguments and builds a fresh cursor on every
        // call, so each query sees the priority 1 and priority 2 lists.
        DataAccess data = (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] {DataAccess.class},
                (proxy, method, args) -> RecordUtils.toCursor(new DataRecord[] {
                    priceList(1, entry(1, "8.00", "0"), entry(2, "5.00", "0")),
                    priceList(2, entry(1, "7.50", "0"), entry(3, "0", "10"))}));
        // the sale's product records, with their barcodes (Barcodes)
        ProductSource products = (ProductSource) Proxy.newProxyInstance(ProductSource.class.getClassLoader(),
                new Class<?>[] {ProductSource.class}, (proxy, method, args) -> {
                    DataMap code = new DataMap();
                    // Each barcode is 590 followed by the requested product id, which the final
                    // loop compares with each item's barcode.
                    code.put("Code", "590" + args[0]);
                    DataMap product = new DataMap();
                    product.put("Name", "p" + args[0]);
                    product.put("Barcodes", new DataList(ValueType.STRUCT));
                    product.getList("Barcodes").add(code);
                    return product;
                });
        // Only the sale id, the product source and the data access carry values; the other
        // arguments are nulls, flags and a zero.
        SaleContext sale = new SaleContext(IdentifierFactories.create().createIntIdentifier(9), products, null, null, null, null,
                null, null, null, null, null, false, data, null, null, null, null, null, false, false, false, 0, null, null,
                null, false, null, false, true, null, false);
        DocumentLine first = line(sale, 1, "10.00");
        DocumentLine second = line(sale, 2, "5.00");
        DocumentLine third = line(sale, 3, "20.00");
        // three unlisted lines in a row: all removed
        for (int product = 4; product <= 6; product++) {
            line(sale, product, "3.00");
        }

        ProductDiscounts discounts = new ProductDiscounts(sale, data);
        discounts.setQuery(IdentifierFactories.create().createIntIdentifier(100));

        assertTrue(discounts.applyDiscounts(true));
        assertEquals(3, sale.getSale().getLineCount());
        // Product 1 is priced 8.00 in list 1 and 7.50 in list 2; list 2 has the higher priority,
        // so 7.50 replaces the 10.00 list price.
        assertEquals(0, first.getRetailPriceGross().compareTo(AmountFactory.of(new BigDecimal("7.50"))));
        assertEquals(0, second.getRetailPriceGross().compareTo(AmountFactory.of(new BigDecimal("5.00"))));
        // Product 3's list 2 entry is 10 percent off its 20.00 list price: 20.00 minus 2.00 gives
        // 18.00.
        assertEquals(0, third.getRetailPriceGross().compareTo(AmountFactory.of(new BigDecimal("18.00"))));
        assertTrue(discounts.isDiscounted(third.getProductId()));
        for (DiscountItem item : discounts.getItems()) {
            assertEquals("590" + item.getProductId(), item.getBarcode());
        }
    }

    @Test
    void percentEntryAppliesItsRateToTheGivenPrice() throws Exception {
        // a 10 % markup: 20.00 becomes 22.00, so the given price is below it
        DataAccess data = (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] {DataAccess.class},
                (proxy, method, args) -> RecordUtils.toCursor(new DataRecord[] {priceList(1, entry(3, "0", "-10"))}));
        // No sale context is passed here; the single-product path is given only the data access
        // and the query id.
        ProductDiscounts discounts = new ProductDiscounts(null, data);
        discounts.setQuery(IdentifierFactories.create().createIntIdentifier(100));
        ProductRef2 product = IdentifierFactories.create().createIntIdentifier(3);
        assertEquals(-1, discounts.applyDiscount(product, AmountFactory.of(new BigDecimal("20.00")), true));
    }
}
