/*
 * Int constants for the type codes of receipt-item descriptions; the private constructor keeps the
 * class from being instantiated. The numbers are not contiguous, so a new constant must avoid both
 * the codes defined here and the literal codes listed above.
 */
package pl.com.galnolix.pos72db;

// Codes of receipt-item descriptions (ReceiptItemIndex.Type) read and written by ItemInfoWriter.
// Literal codes used beside these in the callers: 0, 15-19, 21, 22, 26-29.
public final class DescriptionType {
    public static final int DESCRIPTION = 1;
    public static final int SERIAL_NUMBER = 2;
    public static final int COMMENT_1 = 3;
    public static final int COMMENT_2 = 4;
    public static final int BASE_ITEM_INDEX = 5;
    public static final int ORG_ITEM_INDEX = 6;
    public static final int LOOKUP_KEY = 7;
    public static final int UUID = 8;
    public static final int PARENT_UUID = 9;
    public static final int PARENT_ITEM_ID = 10;
    public static final int ITEM_DETAILS = 11;
    public static final int GASTRO_COMMENTS = 12;
    public static final int MODIFIED_FOR_KITCHEN = 13;
    public static final int SENT_TO_KITCHEN = 14;
    public static final int STORNO_TYPE_FOR_KITCHEN = 20;
    public static final int LOT_ID = 24;

    private DescriptionType() {
    }
}
