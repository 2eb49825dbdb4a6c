/*
 * A mutable line with three groups of state: package-visible fields for a sales line, private
 * fields for a delivery line, and private fields for an invoice line. The sales and invoice groups
 * share discount, which setDiscount writes and getDiscount reads. toRecord writes the delivery
 * group to a new DataMap, deriving the purchase totals through their getters. Amount fields start
 * at zero, while the old prices, the changed price and the stored totals start null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// One line of a SalesDocument (a PozDok row), or of a delivery document (SaleDocument).
public class DocumentLine implements SaleItem {

    /**
     * Package-visible, so same-package code reads lineType, productId and vatRate directly; this
     * class offers setters for them but no getters.
     */
    int lineType;
    /**
     * setProductId stores this int, yet getProductId never reads it: that returns the id of the
     * delivery product entry, so the two can disagree.
     */
    int productId;
    int vatRate;
    /**
     * The sales amounts start at AmountFactory.ZERO, so an unset quantity, discount or value reads
     * as zero rather than null.
     */
    Amount quantity = AmountFactory.ZERO;
    Amount discount = AmountFactory.ZERO;
    Amount value = AmountFactory.ZERO;

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setVatRate(int vatRate) {
        this.vatRate = vatRate;
    }

    public void setQuantity(Amount quantity) {
        this.quantity = quantity;
    }

    public void setDiscount(Amount discount) {
        this.discount = discount;
    }

    public void setValue(Amount value) {
        this.value = value;
    }

    public Amount getValue() {
        return value;
    }

    public Amount getQuantity() {
        return quantity;
    }

    // a delivery line: the product with its prices, quantities and lots
    private int ordinal = -1;
    private boolean loading;
    private int documentType;
    private ProductEntry product;
    /**
     * Read by toRecord for both the tax-free flag and the rate value.
     */
    private TaxRates taxRates;
    private TaxRates vatRateSource;
    private UnitOfMeasure unitOfMeasure;
    /**
     * Retail and purchase prices start at zero; the old prices and the changed price start null
     * and stay so until they are set.
     */
    private Amount retailPriceGross = AmountFactory.ZERO;
    private Amount retailPriceNet = AmountFactory.ZERO;
    private Amount oldRetailPriceGross;
    private Amount oldRetailPriceNet;
    private Amount changedRetailPrice;
    private Amount purchasePriceGross = AmountFactory.ZERO;
    private Amount purchasePriceNet = AmountFactory.ZERO;
    private Amount oldPurchasePriceGross;
    private Amount oldPurchasePriceNet;
    /**
     * Both quantities start at zero; only correctedQuantity feeds the computed purchase totals.
     */
    private Amount originalQuantity = AmountFactory.ZERO;
    private Amount correctedQuantity = AmountFactory.ZERO;
    /**
     * Stored totals, which their getters return only in mode 1 or when correctedQuantity is null.
     */
    private Amount totalPurchaseGross;
    private Amount totalPurchaseNet;
    /**
     * 0 by default, so the totals are computed from prices until mode 1 is set.
     */
    private int priceSourceMode;
    /**
     * True by default; toRecord writes it as IsActive 1 or 0.
     */
    private boolean active = true;
    private ProductRef2 receiptItemId;
    private Integer sourceOrdinal;
    /**
     * null until set; the array is held as passed, so the caller's later changes show through.
     */
    private ProductRef2[] lots;

    // position of the line on its document; -1 until the line is added
    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Package-private: only same-package code places a line on its document.
     */
    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    // set while the fields of a line are being filled in
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public ProductEntry getProduct() {
        return product;
    }

    public void setProduct(ProductEntry product) {
        this.product = product;
    }

    // the id of the line's product; null while it has none
    public ProductRef2 getProductId() {
        return product == null ? null : product.getId();
    }

    // the list price of the line's product (the line's retail gross price when the product has none)
    public Amount getPrice() {
        // Example: an entry whose product price is 4.99 gives 4.99; a missing entry, inner product
        // or price gives retailPriceGross, which is zero until set.
        return product != null && product.getProduct() != null && product.getProduct().getPrice() != null
                ? product.getProduct().getPrice() : retailPriceGross;
    }

    public TaxRates getTaxRates() {
        return taxRates;
    }

    // the VAT rate of the line; it is also the rate its copies take over
    public void setTaxRates(TaxRates taxRates) {
        this.taxRates = taxRates;
        this.vatRateSource = taxRates;
    }

    public TaxRates getVatRateSource() {
        return vatRateSource;
    }

    /**
     * If the copy rate must differ, call this after setTaxRates, since setTaxRates overwrites this
     * field with the line's own rate.
     */
    public void setVatRateSource(TaxRates vatRateSource) {
        this.vatRateSource = vatRateSource;
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public Amount getRetailPriceGross() {
        return retailPriceGross;
    }

    public void setRetailPriceGross(Amount retailPriceGross) {
        this.retailPriceGross = retailPriceGross;
    }

    public Amount getRetailPriceNet() {
        return retailPriceNet;
    }

    public void setRetailPriceNet(Amount retailPriceNet) {
        this.retailPriceNet = retailPriceNet;
    }

    public Amount getOldRetailPriceGross() {
        return oldRetailPriceGross;
    }

    public void setOldRetailPriceGross(Amount oldRetailPriceGross) {
        this.oldRetailPriceGross = oldRetailPriceGross;
    }

    public Amount getOldRetailPriceNet() {
        return oldRetailPriceNet;
    }

    public void setOldRetailPriceNet(Amount oldRetailPriceNet) {
        this.oldRetailPriceNet = oldRetailPriceNet;
    }

    // the new retail price asked for on the delivery; null when unchanged
    public Amount getChangedRetailPrice() {
        return changedRetailPrice;
    }

    public void setChangedRetailPrice(Amount changedRetailPrice) {
        this.changedRetailPrice = changedRetailPrice;
    }

    public Amount getPurchasePriceGross() {
        return purchasePriceGross;
    }

    public void setPurchasePriceGross(Amount purchasePriceGross) {
        this.purchasePriceGross = purchasePriceGross;
    }

    public Amount getPurchasePriceNet() {
        return purchasePriceNet;
    }

    public void setPurchasePriceNet(Amount purchasePriceNet) {
        this.purchasePriceNet = purchasePriceNet;
    }

    public Amount getOldPurchasePriceGross() {
        return oldPurchasePriceGross;
    }

    public void setOldPurchasePriceGross(Amount oldPurchasePriceGross) {
        this.oldPurchasePriceGross = oldPurchasePriceGross;
    }

    public Amount getOldPurchasePriceNet() {
        return oldPurchasePriceNet;
    }

    public void setOldPurchasePriceNet(Amount oldPurchasePriceNet) {
        this.oldPurchasePriceNet = oldPurchasePriceNet;
    }

    public Amount getOriginalQuantity() {
        return originalQuantity;
    }

    public void setOriginalQuantity(Amount originalQuantity) {
        this.originalQuantity = originalQuantity;
    }

    public Amount getCorrectedQuantity() {
        return correctedQuantity;
    }

    /**
     * Setting null makes both purchase-total getters return the stored totals, and makes toRecord
     * write a null CorrectedDeliveryQuantity.
     */
    public void setCorrectedQuantity(Amount correctedQuantity) {
        this.correctedQuantity = correctedQuantity;
    }

    // 1: the purchase totals are the stored ones; otherwise they are price times corrected quantity
    public int getPriceSourceMode() {
        return priceSourceMode;
    }

    public void setPriceSourceMode(int priceSourceMode) {
        this.priceSourceMode = priceSourceMode;
    }

    public Amount getTotalPurchaseGross() {
        // Mode 1 or no corrected quantity returns the stored total, which is null if never set;
        // any other case recomputes it and ignores the stored one, e.g. gross price 2.35 with
        // corrected quantity 3 gives 7.05.
        if (priceSourceMode == 1 || correctedQuantity == null) {
            return totalPurchaseGross;
        }
        // setScale(2) brings the product to two decimal places, whatever scale the price and
        // quantity had.
        return purchasePriceGross.multiply(correctedQuantity).setScale(2);
    }

    /**
     * When the mode is not 1 and a corrected quantity is present, the getter does not return this
     * value.
     */
    public void setTotalPurchaseGross(Amount totalPurchaseGross) {
        this.totalPurchaseGross = totalPurchaseGross;
    }

    public Amount getTotalPurchaseNet() {
        if (priceSourceMode == 1 || correctedQuantity == null) {
            return totalPurchaseNet;
        }
        // Same rule from the net price: net 1.91 times corrected quantity 3 gives 5.73.
        return purchasePriceNet.multiply(correctedQuantity).setScale(2);
    }

    public void setTotalPurchaseNet(Amount totalPurchaseNet) {
        this.totalPurchaseNet = totalPurchaseNet;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ProductRef2 getReceiptItemId() {
        return receiptItemId;
    }

    public void setReceiptItemId(ProductRef2 receiptItemId) {
        this.receiptItemId = receiptItemId;
    }

    // position of the line on the source document; null when not known
    public Integer getSourceOrdinal() {
        return sourceOrdinal;
    }

    public void setSourceOrdinal(Integer sourceOrdinal) {
        this.sourceOrdinal = sourceOrdinal;
    }

    public ProductRef2[] getLots() {
        return lots;
    }

    public void setLots(ProductRef2[] lots) {
        this.lots = lots;
    }

    // an invoice line: the product as shown, its code, texts, pack quantity, lots and recipe
    private ItemView itemView;
    private String code;
    private String tag;
    private String description;
    private String discountName;
    /**
     * null until set, unlike the amounts that start at zero.
     */
    private Amount packQuantity;
    /**
     * Final and created empty; getLotSources returns this list itself, so callers add lot sources
     * to it in place.
     */
    private final List<LotSource> lotSources = new ArrayList<>();
    private RecipeTemplateList recipeTemplates;

    public ItemView getItemView() {
        return itemView;
    }

    public void setItemView(ItemView itemView) {
        this.itemView = itemView;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    // the line's origin as "payer;line" (a line taken over from a stored document)
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscountName() {
        return discountName;
    }

    public void setDiscountName(String discountName) {
        this.discountName = discountName;
    }

    /**
     * Returns the sales-group discount field, the one that setDiscount writes.
     */
    public Amount getDiscount() {
        return discount;
    }

    public Amount getPackQuantity() {
        return packQuantity;
    }

    public void setPackQuantity(Amount packQuantity) {
        this.packQuantity = packQuantity;
    }

    public List<LotSource> getLotSources() {
        return lotSources;
    }

    public RecipeTemplateList getRecipeTemplates() {
        return recipeTemplates;
    }

    @Override
    public void setRecipeTemplates(RecipeTemplateList recipeTemplates) {
        this.recipeTemplates = recipeTemplates;
    }

    // the line as stored: the fields a delivery document is read back from
    DataRecord toRecord() {
        // A new DataMap on every call, so changing the result leaves the line alone; the sales and
        // invoice groups, old and changed prices, unit, mode, lots and source ordinal are not
        // written.
        DataMap rec = new DataMap();
        // An ordinal of -1 is written as is for a line not yet placed.
        rec.put("Ordinal", Integer.valueOf(ordinal));
        rec.put("DocumentType", Integer.valueOf(documentType));
        rec.put("ProductId", getProductId());
        // Without tax rates the line is written as not tax-free (0), with a null rate value.
        rec.put("VatRateTaxFree", Integer.valueOf(taxRates != null && taxRates.isTaxFree() ? 1 : 0));
        rec.put("VatRateValue", taxRates == null || taxRates.getRate() == null ? null : taxRates.getRate().toBigDecimal());
        // Amounts are stored as BigDecimal through toBigDecimal.
        rec.put("PurchasePriceBrutto", purchasePriceGross.toBigDecimal());
        rec.put("PurchasePriceNetto", purchasePriceNet.toBigDecimal());
        rec.put("RetailPriceBrutto", retailPriceGross.toBigDecimal());
        rec.put("RetailPriceNetto", retailPriceNet.toBigDecimal());
        rec.put("OriginalDeliveryQuantity", originalQuantity.toBigDecimal());
        // A null corrected quantity stays null here, matching the stored-total path of the
        // getters.
        rec.put("CorrectedDeliveryQuantity", correctedQuantity == null ? null : correctedQuantity.toBigDecimal());
        // Read through the getters, so outside mode 1 the written totals are price times corrected
        // quantity, not the values the total setters stored.
        rec.put("TotalPurchaseBrutto", getTotalPurchaseGross() == null ? null : getTotalPurchaseGross().toBigDecimal());
        rec.put("TotalPurchaseNetto", getTotalPurchaseNet() == null ? null : getTotalPurchaseNet().toBigDecimal());
        rec.put("IsActive", Integer.valueOf(active ? 1 : 0));
        // Written as the reference object itself, like ProductId, not converted as the amounts
        // are.
        rec.put("ReceiptItemId", receiptItemId);
        return rec;
    }
}
