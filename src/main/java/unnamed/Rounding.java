/*
 * Each constant wraps the java.math RoundingMode of the same name, kept in mode.
 */
package unnamed;

import java.math.RoundingMode;

// How Amount.divide rounds the quotient.
public enum Rounding {
    DOWN(RoundingMode.DOWN), HALF_UP(RoundingMode.HALF_UP);

    final RoundingMode mode;

    Rounding(RoundingMode mode) {
        this.mode = mode;
    }
}
