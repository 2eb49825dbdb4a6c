/*
 * Holds a barcode string built only by create, which checks the digits and appends the EAN-13
 * check digit to 12 of them.
 */
package unnamed;

/** A barcode of a symbology; create completes the digits with the check digit. */
public class Barcode {

    private final String code;

    private Barcode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** EAN-13 from 12 digits (the check digit is appended) or 13 (kept as given); IllegalArgumentException otherwise. */
    public static Barcode create(BarcodeType type, String digits) {
        if (digits == null || !digits.matches("\\d{12,13}")) {
            throw new IllegalArgumentException("Nieprawidłowy kod EAN-13: " + digits);
        }
        if (digits.length() == 13) {
            return new Barcode(digits);
        }
        // Weights alternate 1 and 3 from the left. For example, 400638133393 sums to 89, and 10 −
        // 9 = 1, giving 4006381333931. The outer % 10 makes a sum ending in 0 give check digit 0,
        // not 10.
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return new Barcode(digits + (10 - sum % 10) % 10);
    }
}
