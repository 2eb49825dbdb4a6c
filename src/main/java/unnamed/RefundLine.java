/*
 * Collects the values of one refunded line through its setters and turns them into a stored row.
 * getNetValue derives the VAT-free part of the cash value. toRecord writes both the plain fields
 * and the derived totals that document writers read, and it calls getNetValue for TotalNetto.
 * Amounts start at zero while product, tax rate and source info start null, so a line with only
 * its index set still converts: its rate counts as zero and its net value equals its cash value.
 */
package unnamed;

// One line of a refund invoice: the returned product, what the invoice said of it and the values refunded.
public class RefundLine {

    private final int index;
    private final DiscountType3 discountType;
    private ProductRef2 product;
    /**
     * Every Amount field starts at zero rather than null, because toRecord calls toBigDecimal on
     * each of them without a check.
     */
    private Amount price = AmountFactory.ZERO;
    private ItemPriceInfo sourceInfo;
    private Amount invoiceAmount = AmountFactory.ZERO;
    private Amount originalPrice = AmountFactory.ZERO;
    private Amount refundAmount = AmountFactory.ZERO;
    /**
     * Null until set; getNetValue and toRecord both read a null rate as zero.
     */
    private TaxRate taxRate;
    private String taxSymbol = "";
    private Amount bankValue = AmountFactory.ZERO;
    private Amount cashValue = AmountFactory.ZERO;
    private Amount cashValueRounded = AmountFactory.ZERO;
    private Amount discount = AmountFactory.ZERO;
    /**
     * Null means no external id: toRecord then writes neither ExternalId nor ExternalIdType, so
     * the type is never stored alone.
     */
    private String externalCode = null;
    private int externalCodeType = 0;

    // index: the line's position on the returned sale
    public RefundLine(int index, DiscountType3 discountType) {
        this.index = index;
        this.discountType = discountType;
    }

    public int getIndex() {
        return index;
    }

    public DiscountType3 getDiscountType() {
        return discountType;
    }

    public ProductRef2 getProduct() {
        return product;
    }

    public void setProduct(ProductRef2 product) {
        this.product = product;
    }

    public Amount getPrice() {
        return price;
    }

    public void setPrice(Amount price) {
        this.price = price;
    }

    public ItemPriceInfo getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(ItemPriceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public Amount getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(Amount invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public Amount getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(Amount originalPrice) {
        this.originalPrice = originalPrice;
    }

    public Amount getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(Amount refundAmount) {
        this.refundAmount = refundAmount;
    }

    public TaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxSymbol() {
        return taxSymbol;
    }

    public void setTaxSymbol(String taxSymbol) {
        this.taxSymbol = taxSymbol;
    }

    public Amount getBankValue() {
        return bankValue;
    }

    public void setBankValue(Amount bankValue) {
        this.bankValue = bankValue;
    }

    public Amount getCashValue() {
        return cashValue;
    }

    public void setCashValue(Amount cashValue) {
        this.cashValue = cashValue;
    }

    public Amount getCashValueRounded() {
        return cashValueRounded;
    }

    public void setCashValueRounded(Amount cashValueRounded) {
        this.cashValueRounded = cashValueRounded;
    }

    public Amount getDiscount() {
        return discount;
    }

    public void setDiscount(Amount discount) {
        this.discount = discount;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public int getExternalCodeType() {
        return externalCodeType;
    }

    /**
     * Code and type are always set together, so toRecord writes a matching pair.
     */
    public void setExternalCode(String value, int type) {
        this.externalCode = value;
        this.externalCodeType = type;
    }

    // the refunded value without its VAT
    public Amount getNetValue() {
        Amount rate = taxRate == null ? AmountFactory.ZERO : taxRate.getRate();
        // The cash value includes VAT, so the VAT part is cash × rate / (100 + rate). For 123.00
        // at 23 that is 2829 / 123 = 23, which leaves 100 net.
        return cashValue.subtract(cashValue.multiply(rate).divide(AmountFactory.of(100).add(rate), 4));
    }

    // the line as a DocItems row of the stored refund document
    DataMap toRecord() {
        // The first block copies the fields under their column names, with amounts as BigDecimal.
        DataMap row = new DataMap();
        row.put("Ordinal", Integer.valueOf(index));
        row.put("ProductId", product);
        row.put("Price", price.toBigDecimal());
        row.put("Quantity", refundAmount.toBigDecimal());
        row.put("InvoiceQuantity", invoiceAmount.toBigDecimal());
        // VatRate stays null when the line has no tax rate, while VatRateValue below falls back to
        // zero, so the two columns differ for such a line.
        row.put("VatRate", taxRate == null ? null : taxRate.getRate().toBigDecimal());
        row.put("VatSymbol", taxSymbol);
        row.put("BankValue", bankValue.toBigDecimal());
        row.put("CashValue", cashValue.toBigDecimal());
        row.put("CashValueRounded", cashValueRounded.toBigDecimal());
        row.put("DiscountValue", discount.toBigDecimal());
        // the same line as the document writers read it: the refunded value at its VAT rate, the sale line it returns
        Amount rate = taxRate == null ? AmountFactory.ZERO : taxRate.getRate();
        // TotalBrutto is the cash value itself, and TotalNetto comes from getNetValue at the same
        // rate that is written as VatRateValue.
        row.put("TotalBrutto", cashValue.toBigDecimal());
        row.put("TotalNetto", getNetValue().toBigDecimal());
        row.put("VatRateValue", rate.toBigDecimal());
        row.put("VatRateTaxFree", Integer.valueOf(0));
        // BasePrice and SellPrice both repeat the line price, and TotalDiscount repeats
        // DiscountValue; the flags that follow are the same for every refund line, with IsReturn
        // set to 1.
        row.put("BasePrice", price.toBigDecimal());
        row.put("SellPrice", price.toBigDecimal());
        row.put("TotalDiscount", discount.toBigDecimal());
        row.put("ProductType", Integer.valueOf(0));
        row.put("DiscountType", Integer.valueOf(0));
        row.put("Storno", Integer.valueOf(0));
        row.put("IsReturn", Integer.valueOf(1));
        row.put("ProduktGrupaGTU", "");
        // Without a source line the row has no ItemRelatedInfo key at all.
        if (sourceInfo != null) {
            row.put("ItemRelatedInfo", sourceInfo.getRelatedInfo());
        }
        if (externalCode != null) {
            row.put("ExternalId", externalCode);
            row.put("ExternalIdType", Integer.valueOf(externalCodeType));
        }
        return row;
    }
}
