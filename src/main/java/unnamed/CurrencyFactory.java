package unnamed;

// CurrencyInfo from a currency record (CurrencyId, Symbol/Code, Rate, IsDefault).
public class CurrencyFactory {

    private CurrencyFactory() {
    }

    public static CurrencyInfo wrap(DataRecord rec) {
        String code = rec.hasValue("Symbol") ? rec.getString("Symbol") : rec.getString("Code");
        Amount rate = rec.hasValue("Rate") ? AmountFactory.of(rec.getDecimal("Rate")) : AmountFactory.ONE;
        boolean isDefault = rec.hasValue("IsDefault") && rec.getBoolean("IsDefault").booleanValue();
        return new CurrencyInfo(rec.getRef("CurrencyId"), code, rate, isDefault);
    }
}
