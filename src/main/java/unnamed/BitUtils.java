/*
 * A single static bit test.
 */
package unnamed;

// Bit tests on flag values stored as integers.
public final class BitUtils {

    private BitUtils() {
    }

    // True when bit number bit (0 = lowest) of value is set.
    public static boolean isBitSet(int value, int bit) {
        // For 5 (binary 101), bit 2 gives 5 & 4 = 4, which is true, and bit 1 gives 5 & 2 = 0,
        // which is false.
        return (value & (1 << bit)) != 0;
    }
}
