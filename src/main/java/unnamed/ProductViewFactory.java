package unnamed;

// Stored product-type codes of the product kinds (the same codes as the item types of ItemTypeCodes).
public class ProductViewFactory {

    private ProductViewFactory() {
    }

    public static int getCode(ProductType type) {
        return ItemTypeCodes.codeOf(ItemType.valueOf(type.name()));
    }

    // The product kind of a stored code; null for a plain article (or another kind without a ProductType).
    public static ProductType fromCode(int code) {
        ItemType itemType = ItemTypeCodes.typeOf(code);
        for (ProductType type : ProductType.values()) {
            if (type.name().equals(itemType.name())) {
                return type;
            }
        }
        return null;
    }
}
