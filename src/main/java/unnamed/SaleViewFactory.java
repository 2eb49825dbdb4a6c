/*
 * Creates SaleView objects for the invoice's document. createLine builds a view over line data
 * created by the document. openLine opens the view for an existing position p with the invoice's
 * sale type and options.
 */
package unnamed;

public class SaleViewFactory extends SaleViewBase {

    public SaleViewFactory(VatInvoiceDocument invoice) {
        super(invoice);
        this.invoice = invoice;
    }

    // the number of lines of the edited document
    public int getLineCount() {
        return editor.getDocument().getLineCount();
    }

    public SaleView createSaleView() {
        return new SaleView(invoice, invoice.saleDocument, invoice.saleDocument.createLineData());
    }

    public SaleView openSaleView(int p) throws DiscountException {
        try {
            return new SaleView(invoice, invoice.saleDocument, p, invoice.saleType, invoice.saleOptions);
        } catch (Exception ex) {
            // Any failure while opening is rethrown as a DiscountException that keeps the original
            // cause.
            throw new DiscountException(ex.getMessage(), ex);
        }
    }
    final VatInvoiceDocument invoice;

    @Override
    public SaleLine createLine() {
        return createSaleView();
    }

    @Override
    public SaleLine openLine(int p) throws DiscountException {
        return openSaleView(p);
    }
}
