package unnamed;

import java.math.BigDecimal;

/**
 * A currency of the POS database as offered by the back office: its id, code, name and rate.
 */
public class CurrencyDefinition {

    private final ProductRef2 id;
    private final String code;
    private final String name;
    private final BigDecimal rate;

    public CurrencyDefinition(ProductRef2 id, String code, String name, BigDecimal rate) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.rate = rate;
    }

    public ProductRef2 getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
