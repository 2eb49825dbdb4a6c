/*
 * Holds one read timeout in milliseconds, fixed at construction.
 */
package unnamed;

// Socket settings of a client connection: how long to wait for an answer.
public class ConnectionSettings {

    private final int readTimeoutMillis;

    /**
     * The value is stored as given, with no range check.
     */
    public ConnectionSettings(int readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }
}
