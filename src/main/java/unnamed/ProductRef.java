/*
 * Holds one product of a promotion rule. ref, code and quantityForOne are fixed at construction,
 * while type, quantity and price can be changed later through setters. The type is stored boxed,
 * and getType and getParam always return the same value. sameId and sameCode compare two entries
 * by identifier equality or by code text.
 */
package unnamed;

// A product entry of a promotion rule: the product, its code, its entry type and the quantity and
// price limits of the rule (the quantity that counts for one promotion).
public class ProductRef {

    private final ProductRef2 ref;
    private final String code;
    private Integer type;
    private Amount quantity;
    private Amount price;
    private final Amount quantityForOne;

    public ProductRef(ProductRef2 ref, String code, int type, Amount quantity, Amount price, Amount quantityForOne) {
        this.ref = ref;
        this.code = code;
        this.type = Integer.valueOf(type);
        this.quantity = quantity;
        this.price = price;
        this.quantityForOne = quantityForOne;
    }

    public ProductRef2 getRef() {
        return ref;
    }

    public String getCode() {
        return code;
    }

    public Integer getType() {
        return type;
    }

    public void setType(int type) {
        this.type = Integer.valueOf(type);
    }

    // The entry type, as the rule filters its products by it.
    public Integer getParam() {
        return type;
    }

    public Amount getQuantity() {
        return quantity;
    }

    public void setQuantity(Amount quantity) {
        this.quantity = quantity;
    }

    public Amount getPrice() {
        return price;
    }

    public void setPrice(Amount price) {
        this.price = price;
    }

    public Amount getQuantityForOne() {
        return quantityForOne;
    }

    /**
     * Returns false when either side is null, including when this entry has no ref, so two entries
     * whose refs are both null never count as the same.
     */
    public boolean sameId(ProductRef other) {
        return ref != null && other != null && ref.equals(other.ref);
    }

    /**
     * Compared with String.equals, so case matters: ABC and abc differ. A null code never matches.
     */
    public boolean sameCode(ProductRef other) {
        return code != null && other != null && code.equals(other.code);
    }
}
