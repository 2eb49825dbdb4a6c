/*
 * Anything that exposes a VAT rate in percent as an Amount.
 */
package unnamed;

/**
 * A VAT rate (percent).
 */
public interface TaxRate {

    Amount getRate();
}
