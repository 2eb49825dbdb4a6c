/*
 * Value holder for one lot taken by a receipt line. Every field is fixed at construction except
 * the lot ref, which setLotRef can replace later, for example to fill in an empty ref.
 */
package unnamed;

/**
 * A lot (batch) taken by a receipt line: the product, the lot (an empty ref for a lot still to be
 * created), its name, the quantity moved and the quantity a new lot is created with.
 */
public class LotItem {

    private final ProductRef2 productRef;
    /**
     * The only mutable field; LotSource.getLotRef reads it at call time, so a later setLotRef is
     * seen through any LotSource that wraps this item.
     */
    private ProductRef2 lotRef;
    private final String lotName;
    private final Amount quantity;
    private final Amount lotQuantity;

    public LotItem(ProductRef2 productRef, ProductRef2 lotRef, String lotName, Amount quantity, Amount lotQuantity) {
        this.productRef = productRef;
        this.lotRef = lotRef;
        this.lotName = lotName;
        this.quantity = quantity;
        this.lotQuantity = lotQuantity;
    }

    public ProductRef2 getProductRef() {
        return productRef;
    }

    public ProductRef2 getLotRef() {
        return lotRef;
    }

    public void setLotRef(ProductRef2 lotRef) {
        this.lotRef = lotRef;
    }

    public String getLotName() {
        return lotName;
    }

    public Amount getQuantity() {
        return quantity;
    }

    public Amount getLotQuantity() {
        return lotQuantity;
    }
}
