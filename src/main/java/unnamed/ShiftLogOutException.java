/*
 * A checked exception that carries a message and, optionally, the cause of the failed logout.
 */
package unnamed;

// A cashier could not be logged out of the shift (CashierService.logOut).

public class ShiftLogOutException extends Exception {

    public ShiftLogOutException(String message) {
        super(message);
    }

    public ShiftLogOutException(String message, Throwable cause) {
        super(message, cause);
    }
}
