/*
 * Reduced document data for a sale. The document number is read through the header, with an empty
 * string on any exception; the net, gross and change amounts are read straight from the Sale.
 */
package unnamed;

public class SimpleDocumentSource implements SimpleDocumentDataSource {

    public SimpleDocumentSource(SaleModule saleModule, Sale sale) {
        this.saleModule = saleModule;
        this.sale = sale;
    }

    @Override
    public String getDocumentNumber() {
        try {
            return sale.getHeader().getNumber();
        } catch (Exception ex) {
            return new String();
        }
    }

    @Override
    public Amount getNetTotal() {
        return sale.getNetTotal();
    }

    @Override
    public Amount getGrossTotal() {
        return sale.getGrossTotal();
    }

    @Override
    public Amount getChange() {
        return sale.getChange();
    }

    /**
     * Public and non-final, so callers can replace the sale after construction.
     */
    public Sale sale;
    final SaleModule saleModule;
}
