package unnamed;

/**
 * Stand-in for the product's support-contract check, which is not available here. It never
 * reports active support.
 */
public final class SupportStatus {

    private SupportStatus() {
    }

    public static ConnectionInfo check(DbConnection3 conn, boolean close) {
        if (close && conn != null) {
            conn.close();
        }
        return ConnectionInfo.NONE;
    }
}
