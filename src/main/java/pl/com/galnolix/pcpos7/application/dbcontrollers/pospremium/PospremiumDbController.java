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

// Stock/document backend of the POS Premium database.
// ReceiptActivator and PosPremiumDocumentHandler implement the same roles under two sets of names:
// each pair below delegates to its twin, so an implementer overrides one name of every pair.
public interface PospremiumDbController {

    default void activate(ReceiptSource document, ReceiptSource related, ArrayList<ReceiptLotBatch> lots) throws DatabaseException {
        saveDocuments(document, related, lots);
    }

    default void saveDocuments(ReceiptSource document, ReceiptSource related, ArrayList<ReceiptLotBatch> lots) throws DatabaseException {
        activate(document, related, lots);
    }

    default void activateDocument(ReceiptSource document, ArrayList<ReceiptLotBatch> lots, boolean fromSpool, DbConnection3 connection) throws DatabaseException {
        saveDocumentsInTransaction(document, lots, fromSpool, connection);
    }

    default void saveDocumentsInTransaction(ReceiptSource document, ArrayList<ReceiptLotBatch> lots, boolean fromSpool, DbConnection3 connection) throws DatabaseException {
        activateDocument(document, lots, fromSpool, connection);
    }

    default void writeSource(ReceiptSource document, ArrayList<ReceiptLotBatch> lots, boolean fromSpool, DbConnection3 connection) throws DatabaseException {
        activateDocument(document, lots, fromSpool, connection);
    }

    default void submitReceiptItems(List<VatRateKey> items) throws DatabaseException, ConnectionException {
        acceptRecords(items);
    }

    default void acceptRecords(List<VatRateKey> items) throws DatabaseException, ConnectionException {
        submitReceiptItems(items);
    }

    DataRecord createDocument(DataRecord document, DataRecord items, DocumentFormulaType type, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException, DbException, ConnectionException;

    default DataRecord processDocument(DataRecord items, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return processRecord(items, payloadId, sourceId, tmpl);
    }

    default DataRecord processRecord(DataRecord items, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return processDocument(items, payloadId, sourceId, tmpl);
    }

    default DataRecord createDebitNote(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return createLiabilityNote(dr, payloadId, sourceId, tmpl);
    }

    default DataRecord createLiabilityNote(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return createDebitNote(dr, payloadId, sourceId, tmpl);
    }

    DataRecord createGiftIssue(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException;

    default DataRecord createPackagingIntake(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return createUsedPackagingReceipt(dr, payloadId, sourceId, tmpl);
    }

    default DataRecord createUsedPackagingReceipt(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException {
        return createPackagingIntake(dr, payloadId, sourceId, tmpl);
    }

    default DataRecord loadDocument(ProductRef2 item, StockCache cache, boolean includeBarcode, boolean copy) throws DatabaseException, DataAccessException {
        return createFromSource(item, cache, includeBarcode, copy);
    }

    default DataRecord createFromSource(ProductRef2 item, StockCache cache, boolean includeBarcode, boolean copy) throws DatabaseException, DataAccessException {
        return loadDocument(item, cache, includeBarcode, copy);
    }

    default DataRecord createEmptyDocument(DataRecord formula, ProductRef2 srcItem, ProductRef2 documentData, boolean copy) throws DatabaseException {
        return createSilently(formula, srcItem, documentData, copy);
    }

    default DataRecord createSilently(DataRecord formula, ProductRef2 srcItem, ProductRef2 documentData, boolean copy) throws DatabaseException {
        return createEmptyDocument(formula, srcItem, documentData, copy);
    }

    void cancelDocument(ProductRef2 document, boolean linkFormula) throws DatabaseException;

    default void markIssued(ProductRef2 document, boolean linkFormula) throws DatabaseException {
        cancelDocument(document, linkFormula);
    }

    default AccessLevel getSyncMode() {
        return getLockMode();
    }

    default AccessLevel getLockMode() {
        return getSyncMode();
    }

    default int getStockLevel(DataRequest type, int count, DatePeriod date, boolean overrideReset, boolean suspended) throws DatabaseException {
        return getDocumentNumberCount(type, count, date, overrideReset, suspended);
    }

    default int getDocumentNumberCount(DataRequest type, int count, DatePeriod date, boolean overrideReset, boolean suspended) throws DatabaseException {
        return getStockLevel(type, count, date, overrideReset, suspended);
    }

    default int allocateDocumentCounter(DataRequest type, int count, DatePeriod date, boolean overrideReset, boolean suspended) throws DatabaseException {
        return getStockLevel(type, count, date, overrideReset, suspended);
    }

    default int getStockCount(DataRequest type, int count, DatePeriod date) throws DatabaseException {
        return getNextDocumentNumber(type, count, date);
    }

    default int getNextDocumentNumber(DataRequest type, int count, DatePeriod date) throws DatabaseException {
        return getStockCount(type, count, date);
    }

    default void setStockCount(DataRequest type, int count, DatePeriod date, int value) throws DatabaseException {
        updateDocumentNumber(type, count, date, value);
    }

    default void updateDocumentNumber(DataRequest type, int count, DatePeriod date, int value) throws DatabaseException {
        setStockCount(type, count, date, value);
    }

    default void setStockManager(DataListener manager) {
        setListener(manager);
    }

    default void setListener(DataListener manager) {
        setStockManager(manager);
    }

    default boolean applyDocument(ProductRef2 keyId, ProductRef2 sale, DbConnection3 connection, IdentifierFactory ids, String keyField) throws DbException {
        return isDuplicate(keyId, sale, connection, ids, keyField);
    }

    default boolean isDuplicate(ProductRef2 keyId, ProductRef2 sale, DbConnection3 connection, IdentifierFactory ids, String keyField) throws DbException {
        return applyDocument(keyId, sale, connection, ids, keyField);
    }

    default boolean updateQuantityAfterCancellation(ProductRef2 keyId, ProductRef2 sale, DbConnection3 connection, IdentifierFactory ids, String keyField) throws DbException {
        return applyDocument(keyId, sale, connection, ids, keyField);
    }

    default boolean changeQuantity(ProductRef2 item, Amount amount, boolean fiscalized) throws DatabaseException {
        return isCompatible(item, amount, fiscalized);
    }

    default boolean isCompatible(ProductRef2 item, Amount amount, boolean fiscalized) throws DatabaseException {
        return changeQuantity(item, amount, fiscalized);
    }

    default Amount getQuantity(ProductRef2 item) throws DatabaseException {
        return getDefaultPolicy(item);
    }

    default Amount getDefaultPolicy(ProductRef2 item) throws DatabaseException {
        return getQuantity(item);
    }

    default boolean isStockSynced() {
        return isFiscal();
    }

    default boolean isFiscal() {
        return isStockSynced();
    }
}
