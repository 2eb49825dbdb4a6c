/*
 * Thrown by DatePeriod.build and its callers when a date falls outside years 1-9999.
 */
package unnamed;

public class DateException extends ConfigException3 {

    public DateException(String message) {
        super(message);
    }

    public DateException(String message, Throwable cause) {
        super(message, cause);
    }
}
