/*
 * Keeps one inventory line's quantities and prices and its derived difference and valued
 * difference in step. Each quantity setter and the net price setter store the value and then call
 * recalculate. Batch mode lets many fields be loaded before a single recalculation runs on leaving
 * it. The SaleLine side maps quantity to the counted (final) quantity and price to the net
 * purchase price, so edits through that interface drive the same recalculation.
 */
package unnamed;

/**
 * One line of an inventory document: the product it is filled from, its code (barcode or lot
 * number), unit, initial (stock) and final (counted) quantity and purchase prices. Outside batch
 * mode every change recalculates the line's difference and value at once.
 */
public class DocumentLineEditor implements SaleLine {

    /**
     * The fallback for getCode; with no source and no code or barcode set, the line's code is
     * null.
     */
    private LineSource source;
    private String code;
    private String unit;
    private String barcode;
    private Amount initialQuantity = AmountFactory.ZERO;
    private Amount finalQuantity = AmountFactory.ZERO;
    private Amount purchasePrice = AmountFactory.ZERO;
    private Amount purchasePriceGross = AmountFactory.ZERO;
    private Amount difference = AmountFactory.ZERO;
    private Amount differenceValue = AmountFactory.ZERO;
    private boolean batchMode;
    private boolean changed;
    boolean enabled = true;
    int ordinal;

    // recalculation waits while batch mode is on and runs once it is switched off
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        // Switching batch mode on also calls recalculate, which returns at once because the flag
        // is already set; switching it off brings the difference up to date with everything set
        // meanwhile.
        recalculate();
    }

    public void setSource(LineSource source) {
        this.source = source;
    }

    // the product the line was filled from
    public LineSource getProduct() {
        return source;
    }

    // the line's code: set explicitly, else its barcode, else the product's code
    public String getCode() {
        return code != null ? code : barcode != null ? barcode : source == null ? null : source.getCode();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Amount getInitialQuantity() {
        return initialQuantity;
    }

    public void setInitialQuantity(Amount quantity) {
        this.initialQuantity = quantity;
        recalculate();
    }

    public Amount getFinalQuantity() {
        return finalQuantity;
    }

    public void setFinalQuantity(Amount quantity) {
        this.finalQuantity = quantity;
        recalculate();
    }

    public void setPurchasePrice(Amount price) {
        this.purchasePrice = price;
        recalculate();
    }

    /**
     * The gross price is only stored and takes no part in recalculate, so the difference value
     * stays at the net price.
     */
    public void setPurchasePriceGross(Amount price) {
        this.purchasePriceGross = price;
    }

    // final less initial quantity
    public Amount getDifference() {
        return difference;
    }

    // the difference at the net purchase price
    public Amount getDifferenceValue() {
        return differenceValue;
    }

    public boolean isChanged() {
        return changed;
    }

    private void recalculate() {
        // A null quantity leaves difference and value at their last results instead of failing;
        // the next call with both quantities set brings them up to date.
        if (batchMode || initialQuantity == null || finalQuantity == null) {
            return;
        }
        difference = finalQuantity.subtract(initialQuantity);
        // Example: initial 10, final 7.5 and price 4.20 give a difference of -2.5 and a value of
        // -10.50 at scale 2; a null price values any difference at zero.
        differenceValue = difference.multiply(purchasePrice == null ? AmountFactory.ZERO : purchasePrice).setScale(2);
    }

    // SaleLine: the counted quantity, the net purchase price
    @Override
    public DocumentLineEditor getItem() {
        // The line is its own item, so SaleLine users reach this editor's product and code through
        // it.
        return this;
    }

    @Override
    public Amount getQuantity() {
        return finalQuantity;
    }

    @Override
    public void setQuantity(Amount quantity) {
        setFinalQuantity(quantity);
    }

    @Override
    public void setPrice(Amount price) {
        setPurchasePrice(price);
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
