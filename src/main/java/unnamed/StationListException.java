/*
 * Checked error thrown when the station list cannot be read; it carries only a message.
 */
package unnamed;

/**
 * The list of stations could not be read.
 */
public class StationListException extends Exception {

    public StationListException(String message) {
        super(message);
    }
}
