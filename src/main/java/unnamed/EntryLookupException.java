/*
 * A checked exception carrying a message and, optionally, the cause behind it.
 */
package unnamed;

public class EntryLookupException extends Exception {

    public EntryLookupException(String message) {
        super(message);
    }

    public EntryLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
