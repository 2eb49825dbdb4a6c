/*
 * Checked exception with the four usual constructors, all forwarding to Exception;
 * SaveCustomerTask wraps database and runtime failures in it.
 */
package unnamed;

public class ServiceException extends Exception {

    public ServiceException() {
        super();
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
