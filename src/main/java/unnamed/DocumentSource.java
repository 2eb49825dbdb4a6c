/*
 * Presents a sale to document output through DocumentDataSource, reading totals, tax rates,
 * discount, note and numbers from the Sale on each call. Lookups that pass through the header or
 * the tax rates catch any exception and answer an empty string. The plain total getters pass
 * through whatever the sale returns. Header, footer, additional text and remarks are always empty.
 */
package unnamed;

public class DocumentSource implements DocumentDataSource {

    Sale sale;

    public DocumentSource(SaleModule saleModule, Sale sale) {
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
    public Amount getVatTotal() {
        return sale.getVatTotal();
    }

    @Override
    public Amount getDiscountTotal() {
        return sale.getDiscountTotal();
    }

    @Override
    public Amount getItemsTotal() {
        return sale.getItemsTotal();
    }

    @Override
    public Amount getPaymentAmount() {
        // The amount actually kept is what was tendered minus the change handed back; for example,
        // paid 100.00 with change 15.50 gives 84.50.
        return sale.getPaidTotal().subtract(sale.getChange());
    }

    @Override
    public Amount getRoundingAmount() {
        return sale.getRoundingAmount();
    }

    @Override
    public Amount getChange() {
        return sale.getChange();
    }

    @Override
    public String getTaxRatesName() {
        try {
            return sale.getTaxRates().getDescription();
        } catch (Exception ex) {
            return new String();
        }
    }

    /**
     * Unlike getTaxRatesName, this lets any exception from the sale reach the caller.
     */
    @Override
    public TaxRates getTaxRates() throws Exception {
        return sale.getTaxRates();
    }

    @Override
    public Amount getDepositTotal() {
        return sale.getDepositTotal();
    }

    @Override
    public Discount getDiscount() {
        Amount amountValue = sale.getDiscountValue();
        // Delegates to Discounts.create with the sale's discount type and value on each call.
        return Discounts.create(sale.getDiscountType(), amountValue);
    }

    @Override
    public String getNote() {
        return sale.getNote();
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    public String getFooterText() {
        return "";
    }

    @Override
    public String getAdditionalText() {
        return "";
    }

    @Override
    public String getRemarks() {
        return "";
    }

    /**
     * Reads the sale's own number, whereas getDocumentNumber goes through the header and is
     * guarded against failure.
     */
    @Override
    public String getNumber() {
        return sale.getNumber();
    }

    @Override
    public String getCashierName() {
        try {
            return sale.getHeader().getCashier().getName();
        } catch (Exception ex) {
            return new String();
        }
    }
    final SaleModule saleModule;
}
