/*
 * Checked exception carrying a LoginErrorCode, so callers can branch on the reason rather than the
 * message. The code is fixed at construction.
 */
package unnamed;

/**
 * Failed cashier login or logout, with the reason code.
 */
public class CashierLoginException extends Exception {
    private final LoginErrorCode code;

    public CashierLoginException(LoginErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public CashierLoginException(LoginErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public LoginErrorCode getCode() {
        return code;
    }
}
