/*
 * Checked exception for a failure to set up logging; LoggerFactory wraps file and permission
 * errors in it with the cause attached.
 */
package unnamed;

/**
 * The log file or its logger could not be set up.
 */
public class LoggerException extends Exception {

    public LoggerException(String message) {
        super(message);
    }

    public LoggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
