/*
 * Station kinds whose declaration order gives their numeric codes, so code 0 is PosPrinter and
 * code 2 is MinimarketBackOffice.
 */
package unnamed;

// Kind of a station (Pos.Type, in this order).
public enum StationType {
    PosPrinter, PosAdminBackOffice, MinimarketBackOffice;

    // null for an unknown code
    public static StationType of(Integer code) {
        // Null and codes outside 0 to 2 yield null rather than an index error.
        if (code == null || code < 0 || code >= values().length) {
            return null;
        }
        return values()[code];
    }
}
