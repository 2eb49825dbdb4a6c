/*
 * Subclasses make SaleLine views for an editor: createLine for a new line, openLine for an
 * existing line p, which may throw DiscountException.
 */
package unnamed;

// Makes the line views of a document editor: a new line, or the document's line p.
public abstract class SaleViewBase {

    protected final SaleContext editor;

    protected SaleViewBase(SaleContext editor) {
        this.editor = editor;
    }

    public abstract SaleLine createLine();

    public abstract SaleLine openLine(int p) throws DiscountException;
}
