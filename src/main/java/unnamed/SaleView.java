package unnamed;

// One line of the edited document as its editor sees it: a new line, or the document's line p.
public class SaleView implements SaleLine {

    final SaleContext editor;
    final SaleDocument document;
    final DocumentLine line;
    private boolean changed;

    public SaleView(SaleContext editor, SaleDocument document, DocumentLine line) {
        this.editor = editor;
        this.document = document;
        this.line = line;
    }

    // type and options: the editor's document kind and sale options (the line keeps its own)
    public SaleView(SaleContext editor, SaleDocument document, int p, DocumentType type, SaleOptions options) {
        this(editor, document, document.getLine(p));
    }

    @Override
    public Amount getQuantity() {
        return line.quantity;
    }

    @Override
    public void setQuantity(Amount quantity) {
        line.setQuantity(quantity);
    }

    @Override
    public void setPrice(Amount price) {
        line.setRetailPriceGross(price);
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
