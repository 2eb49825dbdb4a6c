/*
 * Carries one fixed message and no cause, so every instance reads the same.
 */
package unnamed;

/** There is no current cashier shift to read. */
public class ShiftNotFoundException extends DocumentReadException {

    public ShiftNotFoundException() {
        super("Brak bieżącej zmiany kasjera");
    }
}
