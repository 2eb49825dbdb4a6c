/*
 * Exposes the back office's barcode-format operations under the document method names that the
 * controller uses. Both methods pass their arguments unchanged to BarcodeFormatDbFactory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.ConfigException;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.ProductRef2;

// The barcode formats of the back office (MarketPremiumDbController), over BarcodeFormatDbFactory.
public final class PremiumDocumentDb {

    private PremiumDocumentDb() {
    }

    // Deletes (deactivates) the format and returns its record as it now stands (the controller's load*Document calls delete).
    public static DataRecord loadDocument(ProductRef2 id, DbConnection3 connection, boolean close)
            throws DatabaseException, ConfigException {
        // close is passed on so that the factory decides whether to close the connection after the
        // call; the connection is not closed here.
        return BarcodeFormatDbFactory.deleteBarcodeFormat(id, connection, close);
    }

    // lastIdQuery: the query of the new id (the session's series); writeMode as for the other dictionaries.
    public static DataRecord saveDocument(DataRecord format, DbConnection3 connection, String lastIdQuery,
            CurrencyWriteMode writeMode, boolean insertIdentities, boolean close) throws DatabaseException, ConfigException {
        // lastIdQuery, writeMode and insertIdentities are passed unchanged, so the identity and
        // currency behaviour is decided entirely by BarcodeFormatDbFactory.
        return BarcodeFormatDbFactory.saveBarcodeFormat(format, connection, lastIdQuery, writeMode, insertIdentities, close);
    }
}
