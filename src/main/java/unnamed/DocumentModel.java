/*
 * Ties an invoice editor to its shop context and to the receipt it was opened with, as the view of
 * one document. Both constructors end in the three-field one, and the editor-source form passes a
 * null receipt.
 */
package unnamed;

// The document an invoice editor shows: the editor, its shop and the receipt it was opened with (none when opened empty).
public class DocumentModel implements DocumentView {

    private final InvoiceEditor editor;
    private final ShopContext shop;
    private final ReceiptRecord receipt;

    public DocumentModel(InvoiceEditor editor, ShopContext shop, ReceiptRecord receipt) {
        this.editor = editor;
        this.shop = shop;
        this.receipt = receipt;
    }

    // opened without a receipt; the editor itself is the document's source
    public DocumentModel(InvoiceEditor editor, ShopContext shop, InvoiceEditor source) {
        this(editor, shop, (ReceiptRecord) null);
    }
}
