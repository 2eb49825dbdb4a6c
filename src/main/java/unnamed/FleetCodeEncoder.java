/*
 * Static helper only; the private constructor prevents instances.
 */
package unnamed;

/**
 * The fleet-card (UTA) product code kept with a product, made from its fleet description.
 */
public final class FleetCodeEncoder {

    private FleetCodeEncoder() {
    }

    /** The description without surrounding blanks, in upper case, inner blanks removed. */
    public static String encode(String description) {
        // Null gives an empty string; for example " ab 12 c " becomes "AB12C".
        return description == null ? "" : description.trim().replaceAll("\\s+", "").toUpperCase();
    }
}
