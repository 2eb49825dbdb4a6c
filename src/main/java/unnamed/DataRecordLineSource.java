/*
 * Exposes one product record as a LineSource, reading fields by lower-case name and filling in
 * defaults where a field is null or absent. Each getter reads the record afresh. Only
 * getPurchasePriceGross uses the context, for its price scale.
 */
package unnamed;

import java.math.BigDecimal;

/**
 * A line source over a product record of InventoryDocumentEditor's product queries (productid,
 * defaultbarcode, unit, purchaseprice, vatrate). The gross price is the net price plus the VAT rate,
 * rounded to the context's price scale.
 */
public class DataRecordLineSource implements LineSource {

    private final DataRecord record;
    private final InventoryDocumentEditor.Context context;

    public DataRecordLineSource(DataRecord record, InventoryDocumentEditor.Context context) {
        this.record = record;
        this.context = context;
    }

    @Override
    public ProductRef2 getRef() {
        return record.getRef("productid");
    }

    @Override
    public String getCode() {
        // An absent or null barcode falls back to the product id's string form.
        return record.hasValue("defaultbarcode") ? record.getString("defaultbarcode") : getRef().asString();
    }

    @Override
    public String getUnit() {
        return record.hasValue("unit") ? record.getString("unit") : "";
    }

    @Override
    public Amount getPurchasePrice() {
        // An absent or null purchase price counts as zero.
        return record.hasValue("purchaseprice") ? AmountFactory.of(record.getValue("purchaseprice")) : AmountFactory.ZERO;
    }

    @Override
    public Amount getPurchasePriceGross() {
        // A missing vatrate counts as rate 0. The rate is negated before it is passed to
        // applyRate, and the result is set to the context's price scale.
        BigDecimal rate = record.hasValue("vatrate") ? AmountFactory.of(record.getValue("vatrate")).toBigDecimal() : BigDecimal.ZERO;
        return getPurchasePrice().applyRate(AmountFactory.of(rate.negate())).setScale(context.getPriceScale());
    }
}
