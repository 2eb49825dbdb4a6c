/*
 * Static helper; build joins its five fields in a fixed order.
 */
package unnamed;

/**
 * The item index of a fuel sale (ReceiptItemIndex type 0): dispenser, tank and nozzle codes and
 * the two flags as 0/1, joined by ';', e.g. "2;ON;1;0;1".
 */
public final class FuelItemIndex {

    private FuelItemIndex() {
    }

    public static String build(String dispenser, String tank, String nozzle, boolean outsideDispenser,
            boolean dispenserAuthorized) {
        return text(dispenser) + ";" + text(tank) + ";" + text(nozzle) + ";" + (outsideDispenser ? 1 : 0) + ";"
                + (dispenserAuthorized ? 1 : 0);
    }

    private static String text(String s) {
        // Null becomes empty and blanks are trimmed, so build(" 2 ", "ON", null, true, false)
        // gives "2;ON;;1;0", still five fields.
        return s == null ? "" : s.trim();
    }
}
