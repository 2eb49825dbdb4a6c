/*
 * Holds only a final reference to the editor it was made for.
 */
package unnamed;

// The stock side of an invoice editor, made once per editor (getStockAccess).
class StockHelper implements StockAccess {

    final InvoiceEditorImpl editor;

    StockHelper(InvoiceEditorImpl editor) {
        this.editor = editor;
    }
}
