/*
 * A checked exception whose constructors all delegate to the four-argument one, so message,
 * details and cause are set in one place. Constructors without a details argument leave getDetails
 * returning null.
 */
package unnamed;

/**
 * Error of the storage facade; may carry a detail text besides the message.
 */
public class DatabaseException extends Exception {
    private final String details;

    public DatabaseException(String message) {
        this(message, (String) null, null);
    }

    public DatabaseException(String message, Throwable cause) {
        this(message, (String) null, cause);
    }

    public DatabaseException(String message, String details) {
        this(message, details, null);
    }

    public DatabaseException(String message, String details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
