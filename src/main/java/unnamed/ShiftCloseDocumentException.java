/*
 * A checked exception that carries a message and, optionally, the cause that made the shift-close
 * document unavailable.
 */
package unnamed;

// No shift-close document for the day (CashierService.readCloseShiftDocument).

public class ShiftCloseDocumentException extends Exception {

    public ShiftCloseDocumentException(String message) {
        super(message);
    }

    public ShiftCloseDocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
