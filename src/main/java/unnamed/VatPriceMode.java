/*
 * One constant only, carrying the stored value 0 that getValue returns. The value is fixed when
 * the constant is created.
 */
package unnamed;

/**
 * Whether purchase prices of a customer are recalculated in VAT rates; the value is stored as
 * customer description 20, and zpvWgKonfiguracji (as the configuration says) is stored as none.
 */
public enum VatPriceMode {
    zpvWgKonfiguracji(0);

    private final int value;

    VatPriceMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
