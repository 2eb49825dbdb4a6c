/*
 * Carries price flags fixed at construction and returns useSalePrice, useCustomPrice, useTax and
 * useMargin unchanged. Whatever the flags, isPriceFixed is false and getPriceType is RetailPrice.
 */
package unnamed;

import pl.com.galnolix.pos72db.PriceType;

class PriceSettings implements PriceOptions {

    final boolean useSalePrice;
    final boolean useCustomPrice;
    final boolean useDiscount;
    final boolean useMargin;
    final boolean useTax;

    PriceSettings(boolean useSalePrice, boolean useCustomPrice, boolean useDiscount, boolean useMargin, boolean useTax) {
        this.useSalePrice = useSalePrice;
        this.useCustomPrice = useCustomPrice;
        this.useDiscount = useDiscount;
        this.useMargin = useMargin;
        this.useTax = useTax;
    }

    /**
     * Constant, so these settings never mark a price as fixed, regardless of the constructor
     * flags.
     */
    @Override
    public boolean isPriceFixed() {
        return false;
    }

    @Override
    public PriceType getPriceType() {
        return PriceType.RetailPrice;
    }

    @Override
    public boolean useSalePrice() {
        return useSalePrice;
    }

    @Override
    public boolean useCustomPrice() {
        return useCustomPrice;
    }

    @Override
    public boolean useTax() {
        return useTax;
    }

    @Override
    public boolean useMargin() {
        return useMargin;
    }

}
