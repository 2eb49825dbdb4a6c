/*
 * Built from either a local reference or an external id, and the other field stays null until
 * filled in. Quantity and value are set directly by callers such as PatternIndex.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;
import unnamed.ProductRef2;

/**
 * One product of a transfer pattern (the income or the outcome side): its local id once known,
 * the exchange engine's external id, and on the income side the quantity and value.
 */
class PatternSide {
    ProductRef2 productRef;
    Integer externalId;
    Amount quantity;
    Amount value;

    PatternSide(ProductRef2 productRef) {
        this.productRef = productRef;
    }

    PatternSide(Integer externalId) {
        this.externalId = externalId;
    }

    /** True while no local product was found for the side. */
    boolean isMissing() {
        // Covers both a side built only from an external id (null reference) and a reference that
        // is the null identifier.
        return productRef == null || productRef.isNull();
    }
}
