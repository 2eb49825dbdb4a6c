/*
 * A ReceiptItem that also carries the position on the invoice of the receipt it came from, fixed
 * at construction.
 */
package unnamed;

// A new invoice line taken from a receipt of the invoice (by the receipt's index on the invoice).
public class InvoiceLine extends ReceiptItem {

    private final int receiptIndex;

    public InvoiceLine(int receiptIndex) {
        this.receiptIndex = receiptIndex;
    }

    public int getReceiptIndex() {
        return receiptIndex;
    }
}
