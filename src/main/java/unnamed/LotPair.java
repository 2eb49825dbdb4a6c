/*
 * Plain holder for a lot store row, one clearing row and the controller they came from; the fields
 * are final and package-visible, so callers read them directly.
 */
package unnamed;

import pl.com.galnolix.pos72db.LotClear;
import pl.com.galnolix.pos72db.LotStore;

// A lot store row and one clearing booked against it (MarketPremiumDbController.findLotPairs).
class LotPair {

    final MarketPremiumDbController owner;
    final LotStore lotStore;
    final LotClear lotClear;

    LotPair(MarketPremiumDbController owner, LotStore lotStore, LotClear lotClear) {
        this.owner = owner;
        this.lotStore = lotStore;
        this.lotClear = lotClear;
    }
}
