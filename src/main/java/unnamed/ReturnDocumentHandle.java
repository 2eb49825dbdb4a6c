/*
 * Bundles a refund's own record, which the printable base holds, with its reference, the sale it
 * returns and the invoice. All of them are set once and only read back.
 */
package unnamed;

// A return (refund) document: its own record, the sale it returns and, if any, the invoice of that sale.
public class ReturnDocumentHandle extends PrintableDocumentHandle {

    private final ProductRef2 ref;
    private final RefundableSale sale;
    /**
     * Typed as Object, so callers cast it; it may be null when the sale had no invoice.
     */
    private final Object invoice;

    public ReturnDocumentHandle(ProductRef2 ref, DataRecord record, RefundableSale sale, Object invoice) {
        super(record);
        this.ref = ref;
        this.sale = sale;
        this.invoice = invoice;
    }

    public ProductRef2 getRef() {
        return ref;
    }

    public RefundableSale getSale() {
        return sale;
    }

    public Object getInvoice() {
        return invoice;
    }
}
