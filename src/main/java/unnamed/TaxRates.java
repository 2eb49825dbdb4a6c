/*
 * Holds a VAT rate both as fields and as a VatRate-shaped DataMap, which every setter updates
 * under its column name. VAT is computed on gross or net amounts at four decimals with HALF_UP
 * rounding.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

// A VAT rate: id, rate in percent, tax-free flag; VAT arithmetic on gross and net amounts.
public class TaxRates implements TaxRate {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private ProductRef2 id;
    private Amount rate = AmountFactory.ZERO;
    private boolean taxFree;
    private boolean inactive;
    /**
     * Live mirror of the fields; getRecord hands out this map itself, so later setters show in it.
     */
    private DataMap record = new DataMap();

    public ProductRef2 getId() {
        return id;
    }

    public void setId(ProductRef2 id) {
        this.id = id;
        record.put("VatRateId", id);
    }

    public Amount getRate() {
        return rate;
    }

    public void setRate(Amount rate) {
        this.rate = rate;
        record.put("Value", rate == null ? null : rate.toBigDecimal());
    }

    public boolean isTaxFree() {
        return taxFree;
    }

    public void setTaxFree(boolean taxFree) {
        this.taxFree = taxFree;
        record.put("IsTaxFree", Boolean.valueOf(taxFree));
    }

    public boolean isInactive() {
        return inactive;
    }

    public String getDescription() {
        // A tax-free rate shows "zw"; otherwise trailing zeros are dropped, so 23.00 gives "23%"
        // and 8.50 gives "8.5%".
        return taxFree ? "zw" : rate.toBigDecimal().stripTrailingZeros().toPlainString() + "%";
    }

    // The VAT contained in a gross amount: gross * rate / (100 + rate).
    public Amount calcVat(Amount gross) {
        if (taxFree) {
            return AmountFactory.ZERO;
        }
        BigDecimal r = rate.toBigDecimal();
        // Worked example: gross 123.00 at 23 gives 123*23/123 = 23.0000, and gross 100 at 8 gives
        // 800/108, rounded to 7.4074.
        return AmountFactory.of(gross.toBigDecimal().multiply(r).divide(HUNDRED.add(r), 4, RoundingMode.HALF_UP));
    }

    // The net part of a gross amount.
    public Amount toNet(Amount gross) {
        // A tax-free rate gives back the whole gross; at 23, a gross of 123.00 gives 100.
        return gross.subtract(calcVat(gross));
    }

    // The VAT on a net amount: net * rate / 100.
    public Amount taxOf(Amount net) {
        if (taxFree) {
            return AmountFactory.ZERO;
        }
        return AmountFactory.of(net.toBigDecimal().multiply(rate.toBigDecimal()).divide(HUNDRED, 4, RoundingMode.HALF_UP));
    }

    // The rate as a VatRate record for saving.
    public DataRecord getRecord() {
        return toRecord(false);
    }

    public DataRecord toRecord(boolean copy) {
        return copy ? RecordUtils.toMap(record) : record;
    }

    // Takes over the fields of a VatRate record (VatRateId, Value, IsTaxFree, IsDeleted).
    public void updateFrom(DataRecord rec) throws RecordException {
        // VatRateId is taken whenever the field exists, even with a null value; the other columns
        // are taken only when they have a value.
        if (rec.hasField("VatRateId")) {
            setId(rec.getRef("VatRateId"));
        }
        if (rec.hasValue("Value")) {
            setRate(AmountFactory.of(rec.getDecimal("Value")));
        }
        if (rec.hasValue("IsTaxFree")) {
            setTaxFree(rec.getBoolean("IsTaxFree").booleanValue());
        }
        if (rec.hasValue("IsDeleted")) {
            // The only place inactive changes; no setter puts IsDeleted into the map.
            inactive = rec.getBoolean("IsDeleted").booleanValue();
        }
        // The held map is replaced by what RecordUtils.merge returns, after the setters above have
        // written into it.
        record = RecordUtils.merge(record, rec);
    }
}
