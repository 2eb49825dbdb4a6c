/*
 * Holds the timeouts and client keystore settings for the loyalty server. They are fixed at
 * construction and read directly by code in the package.
 */
package unnamed;

// How to reach the Polskie ePłatności loyalty server: timeouts and the optional client keystore.
public class ConnectionParams {

    /**
     * Both timeouts are kept as given, with no range check.
     */
    final int connectTimeout;
    final int readTimeout;
    final String certificatePath;
    final String certificatePass;
    final String keyStoreType;

    public ConnectionParams(int connectTimeout, int readTimeout, String certificatePath, String certificatePass,
            String keyStoreType) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.certificatePath = certificatePath;
        this.certificatePass = certificatePass;
        this.keyStoreType = keyStoreType;
    }
}
