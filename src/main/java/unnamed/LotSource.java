/*
 * Pairs a LotItem with the quantity taken from it. The lot ref is read through the item at call
 * time rather than copied. The message tag starts null and can be set later.
 */
package unnamed;

// A lot a document line is taken from, with the quantity taken and a tag when the lot is gone.
public class LotSource {

    private final LotItem lot;
    private final Amount quantity;
    private LotMessages message;

    public LotSource(LotItem lot, Amount quantity) {
        this.lot = lot;
        this.quantity = quantity;
    }

    public LotItem getLot() {
        return lot;
    }

    public ProductRef2 getLotRef() {
        // Needs a non-null lot, as the constructor does not check it.
        return lot.getLotRef();
    }

    public Amount getQuantity() {
        return quantity;
    }

    public LotMessages getMessage() {
        return message;
    }

    public void setMessage(LotMessages message) {
        this.message = message;
    }
}
