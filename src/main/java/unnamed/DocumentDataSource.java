/*
 * Getters only, each returning one value for the printed document, e.g. getPaymentAmount gives
 * 87.50 for 100.00 paid with 12.50 change; only getTaxRates declares a checked exception, so
 * callers must handle a failure there.
 */
package unnamed;

// The values of a sale a printed document (invoice) reads: number, totals, rates, discount, texts.
public interface DocumentDataSource {

    String getDocumentNumber();

    Amount getNetTotal();

    Amount getGrossTotal();

    Amount getVatTotal();

    Amount getDiscountTotal();

    Amount getItemsTotal();

    // paid minus change
    Amount getPaymentAmount();

    Amount getRoundingAmount();

    Amount getChange();

    String getTaxRatesName();

    TaxRates getTaxRates() throws Exception;

    Amount getDepositTotal();

    Discount getDiscount();

    String getNote();

    String getHeaderText();

    String getFooterText();

    String getAdditionalText();

    String getRemarks();

    String getNumber();

    String getCashierName();
}
