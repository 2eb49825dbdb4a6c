/*
 * Checked exception with an optional details text beside the message and cause. The three shorter
 * constructors all delegate to the full one and pass null for whatever they omit, so getDetails
 * returns null unless a details text was given.
 */
package unnamed;

/**
 * Service-layer error; may carry a detail text besides the message.
 */
public class StorageException extends Exception {
    private final String details;

    public StorageException(String message) {
        this(message, (String) null, null);
    }

    public StorageException(String message, Throwable cause) {
        this(message, (String) null, cause);
    }

    public StorageException(String message, String details) {
        this(message, details, null);
    }

    public StorageException(String message, String details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
