/*
 * Declares the document and stock operations that PosPremiumController calls on its backend. Each
 * method is implemented once across ReceiptActivator and PosPremiumDocumentHandler. Most methods
 * throw DatabaseException, and some also throw ConnectionException or DbException, so a caller
 * must handle both storage and connection failures. getExternalData is the only method with a
 * default body.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.VatRateKey;
import unnamed.AccessLevel;
import unnamed.Amount;
import unnamed.ConnectionException;
import unnamed.DataAccessException;
import unnamed.DataListener;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;

// Stock/document backend of the POS Premium database, implemented by ReceiptActivator and
// PosPremiumDocumentHandler (each role once, under the name PosPremiumController calls).
public interface PospremiumDbController {

    /**
     * Takes the document, an optional related document and its lot batches, and uses a connection
     * the implementation gets for itself.
     */
    void postDocument(ReceiptSource document, ReceiptSource related, ArrayList<ReceiptLotBatch> lots) throws DatabaseException;

    /**
     * Unlike postDocument, this writes on the connection the caller passes in, and it carries the
     * fromSpool flag.
     */
    void writeSource(ReceiptSource document, ArrayList<ReceiptLotBatch> lots, boolean fromSpool, DbConnection3 connection) throws DatabaseException;

    /**
     * Declares ConnectionException next to DatabaseException, so a lost connection can be told
     * apart from a failed write.
     */
    void updateStock(List<VatRateKey> items) throws DatabaseException, ConnectionException;

    /**
     * The only release that takes the DocumentFormulaType explicitly. The single-kind methods
     * below fix the kind themselves.
     */
    DataRecord releaseDocument(DataRecord document, DataRecord items, DocumentFormulaType type, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException, DbException, ConnectionException;

    // domestic release
    DataRecord closeDocument(DataRecord items, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException;

    // liability (debit) note
    DataRecord reopenDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException;

    // gift issue
    DataRecord cancelDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException;

    // used-packaging intake
    DataRecord confirmDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException;

    // product card with stock
    DataRecord getPrice(ProductRef2 item, StockCache cache, boolean includeBarcode, boolean copy) throws DatabaseException, DataAccessException;

    // refund document
    DataRecord saveSale(DataRecord formula, ProductRef2 srcItem, ProductRef2 documentData, boolean copy) throws DatabaseException;

    // cancellation of an external receipt issue
    void postDocumentById(ProductRef2 document, boolean linkFormula) throws DatabaseException;

    /**
     * Returns no checked exception, so callers can query it without a database round trip.
     */
    AccessLevel getAccessLevel();

    /**
     * The three counter methods share the (type, count, date) arguments that identify one counter.
     * This one also takes the overrideReset and suspended flags.
     */
    int allocateDocumentCounter(DataRequest type, int count, DatePeriod date, boolean overrideReset, boolean suspended) throws DatabaseException;

    int countDocuments(DataRequest type, int count, DatePeriod date) throws DatabaseException;

    /**
     * Takes the same key as allocateDocumentCounter, plus the value to store.
     */
    void forwardUpdate(DataRequest type, int count, DatePeriod date, int value) throws DatabaseException;

    void setDataSource(DataListener manager);

    /**
     * Works on the connection and identifier factory given by the caller. keyField names the key
     * column, so the implementation is not tied to one schema.
     */
    boolean updateQuantityAfterCancellation(ProductRef2 keyId, ProductRef2 sale, DbConnection3 connection, IdentifierFactory ids, String keyField) throws DbException;

    /**
     * The fiscalized flag is passed through, so the check can differ for documents already
     * fiscalised.
     */
    boolean checkAvailability(ProductRef2 item, Amount amount, boolean fiscalized) throws DatabaseException;

    /**
     * Returns an Amount rather than a flag, for callers that need the quantity itself.
     */
    Amount getAvailability(ProductRef2 item) throws DatabaseException;

    // stock kept in sync with the remote database
    boolean getRemoteStock();

    // Receipt fields that the handler holds from an external system, put over a receipt before it is saved
    // (MarketPremiumDbController.saveDocumentWithReasons); null when it holds none, as both handlers here.
    default DataRecord getExternalData() {
        // Returns null, which callers take as "nothing to overlay". An implementation overrides
        // this to supply fields.
        return null;
    }
}
