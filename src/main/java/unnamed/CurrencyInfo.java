/*
 * Immutable value holding an id, code, rate and default flag. CurrencyFactory.wrap fills it from a
 * record and defaults the rate and the flag.
 */
package unnamed;

// A currency (Waluta row) as a cash transfer needs it.
public class CurrencyInfo {

    private final ProductRef2 id;
    private final String code;
    /**
     * An Amount, unlike the BigDecimal rate of CurrencyDefinition.
     */
    private final Amount rate;
    private final boolean isDefault;

    public CurrencyInfo(ProductRef2 id, String code, Amount rate, boolean isDefault) {
        this.id = id;
        this.code = code;
        this.rate = rate;
        this.isDefault = isDefault;
    }

    public ProductRef2 getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Amount getRate() {
        return rate;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
