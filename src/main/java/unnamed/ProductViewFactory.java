/*
 * Converts between ProductType and stored codes by way of ItemType, matching enum constants by
 * name in both directions. It also builds lightweight views over a product cache or a product
 * record.
 */
package unnamed;

// Stored product-type codes of the product kinds (the same codes as the item types of ItemTypeCodes).
public class ProductViewFactory {

    private ProductViewFactory() {
    }

    public static int getCode(ProductType type) {
        // type must not be null, and ItemType.valueOf throws IllegalArgumentException if ItemType
        // has no constant with the same name.
        return ItemTypeCodes.codeOf(ItemType.valueOf(type.name()));
    }

    // The product kind of a stored code; null for a plain article (or another kind without a ProductType).
    public static ProductType fromCode(int code) {
        // If typeOf returns null, itemType.name() throws NullPointerException. Otherwise the
        // method scans the five constants, and a name found only in ItemType gives null.
        ItemType itemType = ItemTypeCodes.typeOf(code);
        for (ProductType type : ProductType.values()) {
            if (type.name().equals(itemType.name())) {
                return type;
            }
        }
        return null;
    }

    // The product list of a form over the product cache; refresh() takes the cache's current barcodes.
    public static ProductViewModel create(final ProductCache cache, String shop, String workstation, Config settings,
            String operator, Logger logger, boolean readOnly, boolean asPromotion) {
        return new ProductViewModel() {
            // The list starts empty and each refresh replaces it rather than adding to it, so it
            // holds no codes until the first refresh.
            private java.util.List<String> codes = new java.util.ArrayList<String>();

            @Override
            public void refresh() {
                codes = cache.getCodes();
            }
        };
    }

    // A product record (Indeks, Name, Price1) as an item for sale.
    public static ProductItem create(DataRecord product, boolean showStock, Amount stock, UnitOfMeasure unit,
            java.util.ArrayList<String[]> categories, String currency, String date) {
        // A missing Indeks or Price1 gives null, which toXml then writes as empty text; Name is
        // read with no check. The values are captured once, so later changes to the record do not
        // reach the item.
        final String code = product.hasValue("Indeks") ? product.getString("Indeks") : null;
        final String name = product.getString("Name");
        final Amount price = product.hasValue("Price1") ? product.getAmount("Price1") : null;
        return new ProductItem() {
            @Override
            public String getCode() {
                return code;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public Amount getPrice() {
                return price;
            }
        };
    }
}
