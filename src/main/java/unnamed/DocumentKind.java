/*
 * Use getCode rather than ordinal when storing or comparing: the ordinals 0, 1 and 2 do not match
 * the codes 1, 2 and 31.
 */
package unnamed;

// Document sub-kind; the code is the value stored in the document's sub-type or ExtType column.
public enum DocumentKind {
    tdFakturaVatSplitPayment(1), izwPotwierdzenieZwrotu(2), INVOICE_VAT(31);

    private final int code;

    DocumentKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
