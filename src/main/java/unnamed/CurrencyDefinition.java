/*
 * Adds a code and a BigDecimal rate to Currency, whose key serves as the id.
 */
package unnamed;

import java.math.BigDecimal;

/**
 * A currency of the POS database as offered by the back office: its id, code, name and rate.
 */
public class CurrencyDefinition extends Currency {

    private final String code;
    private final BigDecimal rate;

    public CurrencyDefinition(ProductRef2 id, String code, String name, BigDecimal rate, boolean isDefault) {
        super(id, name, isDefault);
        this.code = code;
        this.rate = rate;
    }

    /**
     * Returns the same object as getKey.
     */
    public ProductRef2 getId() {
        return getKey();
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
