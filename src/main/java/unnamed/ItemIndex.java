/*
 * Built by ItemIndexFactory.parse, and both fields are final; the item number is a boxed Integer,
 * so a caller constructing one directly may pass null.
 */
package unnamed;

/** A reference to one item of a receipt: the receipt and the item's number on it. */
public class ItemIndex {

    private final ProductRef2 receiptRef;
    private final Integer itemIndex;

    public ItemIndex(ProductRef2 receiptRef, Integer itemIndex) {
        this.receiptRef = receiptRef;
        this.itemIndex = itemIndex;
    }

    public ProductRef2 getReceiptRef() {
        return receiptRef;
    }

    public Integer getItemIndex() {
        return itemIndex;
    }
}
