/*
 * Holds one invoice line, either built empty and filled by setters or built from a stored DocItems
 * row, and written back with toRecord. The row constructor fills gaps with defaults: missing
 * amounts become zero, base and sell prices fall back to the unit price, and the gross value falls
 * back to unit price times quantity. toRecord writes the line's own columns plus a second set in
 * the layout the POS database reads. A line saved and read again keeps its source link and
 * external code. The setters check only for a non-negative final price and a non-zero quantity.
 */
package unnamed;

// One line of an invoice: product, VAT rate, prices, quantity and value, and the receipt line it was taken from.
public class ReceiptItem {

    // A code the line carries from an outside system, and the kind of that code.
    public static class ExternalCode {

        private final String value;
        private final int type;

        ExternalCode(String value, int type) {
            this.value = value;
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The loaded product, set only through setProduct; a line built from a row has none, so
     * toRecord writes ProductType 0 for it.
     */
    private ProductInfo product;
    /**
     * setProduct keeps this in step with product, but the row constructor sets it on its own.
     */
    private ProductRef2 productId;
    private TaxRate taxRate;
    /**
     * A stored symbol; when present it overrides the percent text getTaxSymbol would build from
     * the rate.
     */
    private String taxSymbol;
    private boolean priceLocked;
    private Amount unitPrice = AmountFactory.ZERO;
    private Amount basePrice = AmountFactory.ZERO;
    private Amount finalPrice = AmountFactory.ZERO;
    private Amount rebate = AmountFactory.ZERO;
    private Amount value = AmountFactory.ZERO;
    private Amount quantity = AmountFactory.ZERO;
    private UnitOfMeasure unit;
    /**
     * The split of the gross value by payment kind; null means no split, and the getters then fall
     * back to value.
     */
    private Amount bankValue;
    private Amount cashValue;
    private Amount cashValueRounded;
    /**
     * The line's origin; sourceIndex wins over externalIndex both in getPositionInfo and in
     * toRecord.
     */
    private ItemPriceInfo sourceIndex;
    private ItemPriceInfo externalIndex;
    private ExternalCode externalCode;

    public ReceiptItem() {
    }

    // a stored line (a DocItems row of an invoice record)
    public ReceiptItem(DataRecord row) {
        productId = row.hasValue("ProductId") ? row.getRef("ProductId") : null;
        // a back-office (pcm72) line gives its rate as VatRateValue and its gross unit price, no total
        final Amount rate = amount(row, row.hasValue("VatRate") ? "VatRate" : "VatRateValue");
        // Wraps the rate read above; with neither column present the rate is zero, not null, so
        // getTaxSymbol gives "0%" unless VatSymbol is set.
        taxRate = () -> rate;
        taxSymbol = row.hasValue("VatSymbol") ? row.getString("VatSymbol") : null;
        unitPrice = amount(row, "Price");
        // A row without BasePrice or SellPrice uses the unit price for each, so a line's single
        // price fills all three.
        basePrice = row.hasValue("BasePrice") ? amount(row, "BasePrice") : unitPrice;
        finalPrice = row.hasValue("SellPrice") ? amount(row, "SellPrice") : unitPrice;
        rebate = amount(row, "DiscountValue");
        quantity = amount(row, "Quantity");
        // Without TotalBrutto the value is unit price times quantity at two decimals, e.g. 2.50 ×
        // 3 = 7.50.
        value = row.hasValue("TotalBrutto") ? amount(row, "TotalBrutto") : unitPrice.multiply(quantity).setScale(2);
        bankValue = row.hasValue("BankValue") ? amount(row, "BankValue") : null;
        cashValue = row.hasValue("CashValue") ? amount(row, "CashValue") : null;
        cashValueRounded = row.hasValue("CashValueRounded") ? amount(row, "CashValueRounded") : null;
        // SourceDocId wins over ItemRelatedInfo; a missing SourcePosition becomes 0.
        if (row.hasValue("SourceDocId")) {
            int position = row.hasValue("SourcePosition") ? row.getInteger("SourcePosition") : 0;
            sourceIndex = ItemIndexFactory.create(row.getRef("SourceDocId"), position, null, null, null);
        } else if (row.hasValue("ItemRelatedInfo") && row.getString("ItemRelatedInfo").length() > 0) {
            // as the POS database stores it: the receipt line's description 16
            ItemIndex index = ItemIndexFactory.parse(row.getString("ItemRelatedInfo"));
            // Only the parsed receipt ref and item index are kept; the other three create
            // arguments are passed as null.
            sourceIndex = ItemIndexFactory.create(index.getReceiptRef(), index.getItemIndex().intValue(), null, null, null);
        }
        if (row.hasValue("ExternalId")) {
            // A missing ExternalIdType is stored as 0.
            externalCode = new ExternalCode(row.getString("ExternalId"), row.hasValue("ExternalIdType") ? row.getInteger("ExternalIdType") : 0);
        }
    }

    private static Amount amount(DataRecord row, String name) {
        return row.hasValue(name) ? row.getAmount(name) : AmountFactory.ZERO;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
        // Setting a null product also clears productId.
        this.productId = product == null ? null : product.getId();
    }

    // the product's id (also known for a stored line, whose product is not loaded)
    public ProductRef2 getProductId() {
        return productId;
    }

    public TaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    // the stored VAT symbol, else the rate in percent
    public String getTaxSymbol() {
        if (taxSymbol != null) {
            return taxSymbol;
        }
        // Strips trailing zeros, so rate 23.00 gives "23%" and 8.50 gives "8.5%"; with no rate the
        // text is empty.
        return taxRate == null ? "" : taxRate.getRate().toBigDecimal().stripTrailingZeros().toPlainString() + "%";
    }

    public boolean isPriceLocked() {
        return priceLocked;
    }

    /**
     * Only stores the flag; this body never throws the declared DiscountException.
     */
    public void setPriceLocked(boolean priceLocked) throws DiscountException {
        this.priceLocked = priceLocked;
    }

    public Amount getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Amount unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Amount getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Amount basePrice) {
        this.basePrice = basePrice;
    }

    public Amount getFinalPrice() {
        return finalPrice;
    }

    // a negative price is not allowed
    public void setFinalPrice(Amount finalPrice) throws QuantityException {
        // Zero is accepted; a negative price throws and leaves the old price in place.
        if (finalPrice.isNegative()) {
            throw new QuantityException("Ujemna cena pozycji: " + finalPrice);
        }
        this.finalPrice = finalPrice;
    }

    public void setRebate(Amount rebate) {
        this.rebate = rebate;
    }

    // the line's gross value
    public Amount getValue() {
        return value;
    }

    public void setValue(Amount value) {
        this.value = value;
    }

    public Amount getQuantity() {
        return quantity;
    }

    // a zero quantity is not allowed
    public void setQuantity(Amount quantity, UnitOfMeasure unit) throws QuantityException {
        // Throws before assigning, so a rejected call changes neither quantity nor unit; negative
        // quantities pass.
        if (quantity.isZero()) {
            throw new QuantityException("Zerowa ilo\u015b\u0107 pozycji");
        }
        this.quantity = quantity;
        this.unit = unit;
    }

    public UnitOfMeasure getUnit() {
        return unit;
    }

    // the quantity (a second name used by the refund invoice)
    public Amount getAmount() {
        return quantity;
    }

    // gross value paid by bank transfer; without a split, the whole value
    public Amount getBankValue() {
        return bankValue != null ? bankValue : value;
    }

    // gross value paid in cash; without a split, the whole value
    public Amount getCashValue() {
        return cashValue != null ? cashValue : value;
    }

    public Amount getCashValueRounded() {
        // Without a stored rounded value, rounds the cash value to two decimals (the whole value
        // when there is no split).
        return cashValueRounded != null ? cashValueRounded : getCashValue().setScale(2);
    }

    public Amount getDiscount() {
        return rebate;
    }

    public ExternalCode getExternalCode() {
        return externalCode;
    }

    // the receipt and position the line was taken from; a null id and position -1 when not known
    public ItemPriceInfo getPositionInfo() {
        // Source index first, then external index; the fallback below is a new object on each
        // call, and its related info is empty.
        if (sourceIndex != null || externalIndex != null) {
            return sourceIndex != null ? sourceIndex : externalIndex;
        }
        return new ItemPriceInfo() {
            public ProductRef2 getProductRef() {
                return IdentifierFactories.create().createNullIdentifier();
            }

            public int getPieceNumber() {
                return -1;
            }

            public String getRelatedInfo() {
                return "";
            }
        };
    }

    /**
     * When both are set, this index takes precedence over the external index.
     */
    public void setReceiptIndex(ItemPriceInfo index) {
        this.sourceIndex = index;
    }

    // the imported receipt and line the line was taken from
    public void setExternalIndex(ItemPriceInfo index) {
        this.externalIndex = index;
    }

    // the line as a DocItems row of the invoice record
    DataMap toRecord() {
        DataMap row = new DataMap();
        row.put("ProductId", productId);
        // Null when there is no rate, while VatRateValue below writes zero in that case.
        row.put("VatRate", taxRate == null ? null : taxRate.getRate().toBigDecimal());
        row.put("VatSymbol", getTaxSymbol());
        row.put("Price", unitPrice.toBigDecimal());
        row.put("BasePrice", basePrice.toBigDecimal());
        row.put("SellPrice", finalPrice.toBigDecimal());
        row.put("DiscountValue", rebate.toBigDecimal());
        row.put("Quantity", quantity.toBigDecimal());
        row.put("TotalBrutto", value.toBigDecimal());
        // the same line as the POS database's document writer reads it
        Amount rate = taxRate == null ? AmountFactory.ZERO : taxRate.getRate();
        row.put("VatRateValue", rate.toBigDecimal());
        // Fixed defaults for the POS layout: not tax-free, no discount type, not voided, not a
        // return, and an empty ProduktGrupaGTU.
        row.put("VatRateTaxFree", Integer.valueOf(0));
        // Net is the gross value minus the VAT contained in it, divided at four decimals: 123.00
        // at rate 23 gives 123 − 123×23/123 = 100.00.
        row.put("TotalNetto", value.subtract(value.multiply(rate).divide(AmountFactory.of(100).add(rate), 4)).toBigDecimal());
        row.put("TotalDiscount", rebate.toBigDecimal());
        // The product type's code, or 0 when no product is loaded or it has no type.
        row.put("ProductType", Integer.valueOf(product == null || product.getProductType() == null ? 0 : ProductViewFactory.getCode(product.getProductType())));
        row.put("DiscountType", Integer.valueOf(0));
        row.put("Storno", Integer.valueOf(0));
        row.put("IsReturn", Integer.valueOf(0));
        row.put("ProduktGrupaGTU", "");
        // Same precedence as getPositionInfo; with no source the three Source columns are left out
        // rather than written as null.
        ItemPriceInfo source = sourceIndex != null ? sourceIndex : externalIndex;
        if (source != null) {
            row.put("SourceDocId", source.getProductRef());
            row.put("SourcePosition", Integer.valueOf(source.getPieceNumber()));
            row.put("ItemRelatedInfo", source.getRelatedInfo());
        }
        if (externalCode != null) {
            row.put("ExternalId", externalCode.getValue());
            row.put("ExternalIdType", Integer.valueOf(externalCode.getType()));
        }
        return row;
    }
}
