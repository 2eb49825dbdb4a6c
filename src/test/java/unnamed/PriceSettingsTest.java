/*
 * Checks that a PriceSettings built with its fifth flag true reports useTax.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PriceSettingsTest {

    @Test
    void usesTaxWhenConstructedWithTax() {
        assertTrue(new PriceSettings(false, false, false, false, true).useTax());
    }
}
