package unnamed;

/**
 * Stand-in for the product's licence verifier, which is not available here. It never reports a
 * valid licence: no key, setting or database value makes it pass.
 */
public final class LicenseStatus {

    private LicenseStatus() {
    }

    public static boolean isValid(DbConnection3 conn, boolean close) {
        if (close && conn != null) {
            conn.close();
        }
        return false;
    }
}
