/*
 * An immutable carrier of one stock activation request: the constructor takes all four values and
 * the getters hand them back unchanged.
 */
package unnamed;

import java.util.List;
import pl.com.galnolix.pos72db.LotPairKey;

// A document to be activated in stock: its id, the transaction name, whether blocked quantities are
// adjusted, and the lot keys of its lines.
public class ReceiptSource {

    private final ProductRef2 receiptRef;
    private final String description;
    private final boolean adjustBlocked;
    /**
     * The list is stored as the caller passed it, without a copy, so later changes to that list
     * show through getLotKeys.
     */
    private final List<LotPairKey> lotKeys;

    public ReceiptSource(ProductRef2 receiptRef, String description, boolean adjustBlocked, List<LotPairKey> lotKeys) {
        this.receiptRef = receiptRef;
        this.description = description;
        this.adjustBlocked = adjustBlocked;
        this.lotKeys = lotKeys;
    }

    public ProductRef2 getReceiptRef() {
        return receiptRef;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAdjustBlocked() {
        return adjustBlocked;
    }

    public List<LotPairKey> getLotKeys() {
        return lotKeys;
    }
}
