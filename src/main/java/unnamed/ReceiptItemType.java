/*
 * getInt1 stores the ordinal, so reordering these constants changes the stored values.
 */
package unnamed;

// Kind of the receipt line a points rule touched.
public enum ReceiptItemType {
    Sale, Discount, Points
}
