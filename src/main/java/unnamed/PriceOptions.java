/*
 * Package-private interface of five boolean switches and one PriceType. It only reads these values
 * and has no setters.
 */
package unnamed;

import pl.com.galnolix.pos72db.PriceType;

/**
 * How prices are taken and shown on a document.
 */
interface PriceOptions {

    boolean isPriceFixed();

    PriceType getPriceType();

    boolean useSalePrice();

    boolean useCustomPrice();

    boolean useTax();

    boolean useMargin();
}
