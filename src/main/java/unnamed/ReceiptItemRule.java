/*
 * An immutable record of one receipt line that a points rule touched: its position, UUID, two
 * kinds and four amounts. getInt1 and getInt2 turn the two enum kinds into integers for storage.
 */
package unnamed;

import java.util.UUID;

/**
 * A receipt line touched by a points rule: its position and UUID, the line and discount kinds
 * (stored as Int1 and Int2) and up to four values.
 */
public class ReceiptItemRule {

    private final int receiptPosition;
    private final UUID receiptItemUuid;
    private final ReceiptItemType itemType;
    private final DiscountType2 discountType;
    private final Amount number1;
    private final Amount number2;
    private final Amount number3;
    private final Amount number4;

    public ReceiptItemRule(int receiptPosition, UUID receiptItemUuid, ReceiptItemType itemType, DiscountType2 discountType,
            Amount number1, Amount number2, Amount number3, Amount number4) {
        this.receiptPosition = receiptPosition;
        this.receiptItemUuid = receiptItemUuid;
        this.itemType = itemType;
        this.discountType = discountType;
        this.number1 = number1;
        this.number2 = number2;
        this.number3 = number3;
        this.number4 = number4;
    }

    public int getReceiptPosition() {
        return receiptPosition;
    }

    public UUID getReceiptItemUuid() {
        return receiptItemUuid;
    }

    public Amount getNumber1() {
        return number1;
    }

    public Amount getNumber2() {
        return number2;
    }

    public Amount getNumber3() {
        return number3;
    }

    public Amount getNumber4() {
        return number4;
    }

    // the line kind's ordinal, 0 when unset
    public int getInt1() {
        // Ordinals follow ReceiptItemType's order: Sale 0, Discount 1, Points 2. An unset kind and
        // Sale therefore both give 0.
        return itemType == null ? 0 : itemType.ordinal();
    }

    // the discount kind's ordinal, 0 when unset
    public int getInt2() {
        // The same ordinal mapping for DiscountType2, so a null kind cannot be told apart from its
        // first constant.
        return discountType == null ? 0 : discountType.ordinal();
    }
}
