/*
 * Holds the values a document store is built with and refuses to be built without a Config. All
 * four fields are final and package-visible, and each is set once.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.StationConfig;

// The document database of the back office (MarketPremiumDbController.createStore): its settings, whether
// pending documents are accepted, the receipt number sequence and the station it serves.
class DocumentStoreImpl implements DocumentStore {

    final Config settings;
    final boolean pendingOk;
    final int receiptNumberSeq;
    final StationConfig station;

    DocumentStoreImpl(Config settings, boolean pendingOk, int receiptNumberSeq, StationConfig station) throws LotServiceException {
        // A null settings aborts construction; the other arguments are stored as given.
        if (settings == null) {
            throw new LotServiceException("Brak konfiguracji magazynu dokumentów");
        }
        this.settings = settings;
        this.pendingOk = pendingOk;
        this.receiptNumberSeq = receiptNumberSeq;
        this.station = station;
    }
}
