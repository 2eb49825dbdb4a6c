/*
 * Wraps a product DataRecord with its view model and reads typed values out of it. Each getter
 * checks the record and the field first. A null record or a missing field gives a neutral result
 * (null, a default TaxRates or zero) instead of an exception.
 */
package unnamed;

// A product as a document line shows it: its record and the product view it was read for.
public class ItemView {

    private final DataRecord product;
    private final ProductViewModel viewModel;

    public ItemView(DataRecord product, ProductViewModel viewModel) {
        this.product = product;
        this.viewModel = viewModel;
    }

    public DataRecord getProduct() {
        return product;
    }

    public ProductViewModel getViewModel() {
        return viewModel;
    }

    // the product's id; null for a record without one
    public ProductRef2 getProductId() {
        try {
            // A RecordException while reading the id is also mapped to null.
            return product == null || !product.hasValue("ProductId") ? null : product.getRef("ProductId");
        } catch (RecordException e) {
            return null;
        }
    }

    // the product's type (record ProductType code); null when the record has none
    public ProductType getProductType() {
        // The stored integer code is turned into a ProductType by ProductViewFactory.fromCode.
        return product == null || !product.hasValue("ProductType") ? null
                : ProductViewFactory.fromCode(product.getInteger("ProductType").intValue());
    }

    // the product's VAT rate (record VatRateId, VatRate, IsTaxFree)
    public TaxRates getTaxRates() {
        // A new TaxRates is built on every call; fields absent from the record are not set on it.
        TaxRates rates = new TaxRates();
        if (product != null) {
            if (product.hasValue("VatRateId")) {
                rates.setId(product.getRef("VatRateId"));
            }
            if (product.hasValue("VatRate")) {
                rates.setRate(AmountFactory.of(product.getDecimal("VatRate")));
            }
            // Tax-free is true only when IsTaxFree is present and equals Boolean.TRUE; a missing
            // or false value gives false.
            rates.setTaxFree(product.hasValue("IsTaxFree") && Boolean.TRUE.equals(product.getBoolean("IsTaxFree")));
        }
        return rates;
    }

    // the product's gross retail price (record RetailPriceBrutto); zero when the record has none
    public Amount getPrice() {
        // Gives AmountFactory.ZERO instead of null, so callers can do arithmetic on the price
        // without a null check.
        return product == null || !product.hasValue("RetailPriceBrutto") ? AmountFactory.ZERO
                : AmountFactory.of(product.getDecimal("RetailPriceBrutto"));
    }
}
