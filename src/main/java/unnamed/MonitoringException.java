/*
 * Checked exception of the monitoring code, with message and message-plus-cause constructors.
 */
package unnamed;

public class MonitoringException extends Exception {

    public MonitoringException(String message) {
        super(message);
    }

    public MonitoringException(String message, Throwable cause) {
        super(message, cause);
    }
}
