/*
 * Parses a configured list of document type numbers once, at construction, into a set, so each
 * later check is a single set lookup.
 */
package unnamed;

import java.util.HashSet;

// The document types saved as pending (status 2) for the loyalty service: [DefaultLoyaltyService] PendingDocumentTypes.
class LoyaltyHelper {

    private final HashSet<Integer> pendingTypes = new HashSet<Integer>();

    LoyaltyHelper(Config settings) {
        for (String type : settings.getStringArray("DefaultLoyaltyService", "PendingDocumentTypes", new String[0])) {
            // Blank entries are skipped, and a non-numeric entry makes Integer.valueOf throw
            // NumberFormatException, which fails construction; for example {"1", " ", " 7 "} gives
            // {1, 7}.
            if (!type.trim().isEmpty()) {
                pendingTypes.add(Integer.valueOf(type.trim()));
            }
        }
    }

    boolean isPendingDocumentType(int docType) {
        return pendingTypes.contains(Integer.valueOf(docType));
    }
}
