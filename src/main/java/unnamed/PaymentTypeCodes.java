/*
 * Maps a Printer constant to its stored integer code.
 */
package unnamed;

// The code a payment type is stored under (PaymentForm.Type): its position in Printer (0 cash).
public final class PaymentTypeCodes {

    private PaymentTypeCodes() {
    }

    /**
     * The code is the enum ordinal, so reordering or inserting Printer constants changes every
     * stored code; a null type throws NullPointerException.
     */
    public static int codeOf(Printer type) {
        return type.ordinal();
    }
}
