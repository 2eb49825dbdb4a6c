/*
 * Static converter from a currency row to CurrencyInfo, with defaults for the optional columns.
 */
package unnamed;

// CurrencyInfo from a currency record (CurrencyRowMapper: CurrencyId, Code, Rate, IsDefaultCurrency).
public class CurrencyFactory {

    private CurrencyFactory() {
    }

    // A cashier cannot pay in or out without the currency: no record is a login failure.
    public static CurrencyInfo wrap(DataRecord rec) throws CashierLoginException {
        if (rec == null) {
            throw new CashierLoginException(null, "Brak waluty w bazie");
        }
        // A missing Rate column gives a rate of AmountFactory.ONE.
        Amount rate = rec.hasValue("Rate") ? AmountFactory.of(rec.getDecimal("Rate")) : AmountFactory.ONE;
        // A missing IsDefaultCurrency column gives false.
        boolean isDefault = rec.hasValue("IsDefaultCurrency") && rec.getBoolean("IsDefaultCurrency").booleanValue();
        return new CurrencyInfo(rec.getRef("CurrencyId"), rec.getString("Code"), rate, isDefault);
    }
}
