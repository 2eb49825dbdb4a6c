/*
 * Two kinds of receipt handled by the sale code: NORMAL and GASTRO.
 */
package unnamed;

public enum ReceiptKind {
    NORMAL,
    GASTRO
}
