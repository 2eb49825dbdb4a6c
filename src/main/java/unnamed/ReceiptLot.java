/*
 * An immutable pair of a receipt item id and its lot; ReceiptLotWriter gets one for each lot line.
 */
package unnamed;

/** One lot line of a receipt for ReceiptLotWriter: the receipt item and its lot. */
public class ReceiptLot {

    private final Integer itemId;
    private final LotItem lotItem;

    public ReceiptLot(Integer itemId, LotItem lotItem) {
        this.itemId = itemId;
        this.lotItem = lotItem;
    }

    public Integer getItemId() {
        return itemId;
    }

    public LotItem getLotItem() {
        return lotItem;
    }
}
