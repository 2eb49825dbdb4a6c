/*
 * Passes text meanings in two ranges through as their own description codes and maps every other
 * meaning to UNMAPPED.
 */
package unnamed;

/**
 * Maps the meaning ("znaczenie") of a back-office document text (TekstDok) to the ReceiptDescription
 * DescType it is stored under on the POS. The print data of the buyer (59-74, 95-96) and of the
 * payer (75-90, 97-98) keep their codes: the POS description types are numbered as the
 * back-office text meanings (zntxDrukNazwa = 59 ... zntxPlatnikDrukPrzelew2 = 98, see
 * ReceiptHeaderUpdater). Other meanings have no description type.
 */
public final class DescriptionMapper {

    /** The value for a meaning without a description type. */
    public static final int UNMAPPED = -1;

    private DescriptionMapper() {
    }

    /** The DescType of the text meaning, or -1 when it has none. */
    public static int toDescType(int meaning) {
        // Both bounds are inclusive, so 59, 90, 95 and 98 map to themselves. The gap 91 to 94 and
        // anything below 59 give -1.
        if ((meaning >= 59 && meaning <= 90) || (meaning >= 95 && meaning <= 98)) {
            return meaning;
        }
        return UNMAPPED;
    }
}
