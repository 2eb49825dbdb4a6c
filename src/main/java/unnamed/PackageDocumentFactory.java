/*
 * Static factory that wraps a record and its document kind in a PackageDocument; both overloads
 * ignore store and params, and the logger overload leaves the document's session null.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.Session;

// Makes the package rotation document of a stored record.
public final class PackageDocumentFactory {

    private PackageDocumentFactory() {
    }

    // params: the system options (not needed for printing)
    public static PackageDocument create(DataRecord record, StoreDatabase store, Session session, Config params, DataRequest kind) {
        return new PackageDocument(record, kind, session);
    }

    // the invoice editor's form: its logger in place of the session
    public static PackageDocument create(DataRecord record, StoreDatabase store, Logger logger, Config params, DataRequest kind) {
        return new PackageDocument(record, kind, null);
    }
}
