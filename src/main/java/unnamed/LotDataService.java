/*
 * Serves lot queries and reservations by running each data-access call as a task on its own new
 * thread. Each public method follows the same sequence. It creates a fresh Callback connection,
 * builds the matching task with itself as the service, starts the thread and blocks on
 * waitForCompletion. It then rethrows the task's recorded error, or converts the task's raw result
 * into Lot, LotEntry or LotSummary objects. Every failure leaves the method as a StorageException
 * wrapping the original cause. The two writing methods, reserveLots and cancelReservation, do
 * nothing while readOnly is set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import pl.com.galnolix.pos72db.LotClear;

/**
 * Each query runs on its own worker thread; the caller waits on the connection
 * until the task signals completion, then rethrows any error the task recorded.
 */
public class LotDataService implements LotService {

    /**
     * When true, reserveLots and cancelReservation return immediately without starting a task.
     * Reads are unaffected.
     */
    private boolean readOnly = false;

    /**
     * This is package-private because every task reaches the data layer through service.dataAccess
     * instead of holding its own reference.
     */
    DataAccess2 dataAccess = null;

    public LotDataService(DataAccess2 dataAccess) {
        this.dataAccess = dataAccess;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public Lot[] loadLots(ProductRef2 productId, Amount stockQuantity, boolean bulkOnly) throws StorageException {
        try {
            // The task signals this connection in its finally block, so waitForCompletion returns
            // after both success and failure. Because the caller waits, the result can be read as
            // soon as the wait ends.
            Callback databaseConnection = AppContext.newConnection();
            final LoadLotsTask databaseRequest = new LoadLotsTask(this, productId, stockQuantity, bulkOnly, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            // Rethrowing inside the try sends the task's error to the DatabaseException handler
            // below, where it is logged and wrapped.
            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            final DataRecord record = databaseRequest.result;
            // Each element of the "Lots" list becomes one StoredLot in the same order, so an empty
            // list yields an empty array rather than null.
            final RecordList notesRecords = record.getList("Lots");
            Lot[] result = new Lot[notesRecords.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new StoredLot(this, (DataRecord) notesRecords.get(i));
            }
            return result;

        } catch (DatabaseException ex) {
            // All three handlers log the product id and wrap the cause the same way, so callers
            // only ever see StorageException.
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public Lot findLastLot(String productId, Amount stockQuantity, ProductRef2 productRef) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // The productId string is passed to the task as the lot number, and productRef
            // identifies the product.
            final FindLastLotTask databaseRequest = new FindLastLotTask(this, productId, stockQuantity, productRef, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            // A missing record is reported as null rather than as an error.
            StoredLot result = null;
            if (databaseRequest.result != null) {
                result = new StoredLot(this, databaseRequest.result);
            }
            return result;

        } catch (Throwable ex) {
            AppContext.getLogger().log(Level.SEVERE, "[readLastLot] Błąd podczas odczytu partii towaru, lotNr=" + productId + ", id=" + productRef.toString(), ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public boolean hasNoLots(String lotNumber) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            final LotsByDocIdTask databaseRequest = new LotsByDocIdTask(this, lotNumber, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            DataRecord[] records = databaseRequest.result;
            // This returns true when no records were found or the array is null. Any single record
            // makes it false.
            if (records == null || records.length <= 0) {
                return true;
            }

            return false;

        } catch (Throwable ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu partii towaru, docid=", ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public Lot[] findLotsByDocAndItem(ProductRef2 lotNumber, ProductRef2 productId) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // The task receives lotNumber and productId in this order and passes them on to
            // getBatchRange.
            final LotsByDocAndItemTask databaseRequest = new LotsByDocAndItemTask(this, lotNumber, productId, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            final DataRecord record = databaseRequest.result;
            // This is the same conversion as loadLots: the lots are read from the "Lots" list of
            // the single returned record.
            final RecordList notesRecords = record.getList("Lots");
            Lot[] result = new Lot[notesRecords.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new StoredLot(this, (DataRecord) notesRecords.get(i));
            }
            return result;

        } catch (Throwable ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas odczytu partii towaru, docid=" + lotNumber.toString() + ", itemid=" + productId.toString(), ex);
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public ArrayList<LotEntry> findLotEntries(ProductRef2[] docIdSet, ProductRef2 excludeDocId, ProductRef2 productId) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // excludeDocId is passed on as the task's docId, and productId as its itemId. The
            // lookup goes through findClearedLots.
            final LotsForItemsTask databaseRequest = new LotsForItemsTask(this, docIdSet, excludeDocId, productId, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            RecordList resultSet = databaseRequest.result;

            ArrayList<LotEntry> result = new ArrayList<LotEntry>();
            // Each record becomes one StoredLotEntry, and the list keeps the order of the result
            // set.
            for (int i = 0; i < resultSet.size(); i++) {
                DataRecord record = (DataRecord) resultSet.get(i);
                result.add(new StoredLotEntry(this, record));
            }

            return result;

        } catch (Throwable ex) {
            // Unlike loadLots, this method does not log the failure. It only wraps the cause.
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public ArrayList<LotEntry> findLotEntriesForDocument(ProductRef2 docId) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // The lookup goes through the data layer's findLotEntriesForDocument with the single
            // document id.
            final LotsForDocumentTask databaseRequest = new LotsForDocumentTask(this, docId, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            RecordList resultSet = databaseRequest.result;

            ArrayList<LotEntry> result = new ArrayList<LotEntry>();
            for (int i = 0; i < resultSet.size(); i++) {
                DataRecord record = (DataRecord) resultSet.get(i);
                result.add(new StoredLotEntry(this, record));
            }

            return result;

        } catch (Throwable ex) {
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    /**
     * The three ints are passed unchanged to findLotIdsForReceiptItem.
     */
    @Override
    public RecordList findLotRecords(int arg1, int arg2, int arg3) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            final LotRecordsTask databaseRequest = new LotRecordsTask(this, arg1, arg2, arg3, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            // The record list is returned as produced by the data layer, without conversion.
            return databaseRequest.result;

        } catch (Throwable ex) {
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public ArrayList<LotSummary> findLotSummaries(int index, boolean closedLots) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // Only index reaches the query. The closedLots filter is applied afterwards, in
            // memory.
            final LotsByIndexTask databaseRequest = new LotsByIndexTask(this, index, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            RecordList resultSet = databaseRequest.result;

            ArrayList<LotSummary> result = new ArrayList<LotSummary>();
            for (int i = 0; i < resultSet.size(); i++) {
                DataRecord record = (DataRecord) resultSet.get(i);
                StoredLotSummary lotSummary = new StoredLotSummary(this, record);
                // Cleared lots are dropped unless closedLots is true. For example, with three
                // records of which one is CLEARED, closedLots=false returns two summaries and
                // closedLots=true returns all three.
                if (closedLots || lotSummary.lotClear != LotClear.CLEARED) {
                    result.add(lotSummary);
                }
            }

            return result;

        } catch (Throwable ex) {
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public Lot findFirstLot(ProductRef2 productId, boolean bulkOnly, boolean closedLots) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // The constructor's fourth parameter is lot_clear and its fifth is bulk_only, so
            // closedLots goes fourth and bulkOnly fifth.
            final FirstLotTask databaseRequest = new FirstLotTask(this, productId, databaseConnection, closedLots, bulkOnly);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            final DataRecord dataRecord = databaseRequest.result;
            final RecordList notesRecords = dataRecord.getList("Lots");
            StoredLot result = null;
            // Only the first lot of the list is used. A null or empty list gives a null result
            // instead of an exception.
            if (notesRecords != null && notesRecords.size() > 0) {
                result = new StoredLot(this, (DataRecord) notesRecords.get(0));
            }
            return result;

        } catch (Throwable ex) {
            throw new StorageException("Błąd odczytu partii towaru", ex);
        }

    }

    @Override
    public void reserveLots(ProductRef2 productId, Amount quantity, boolean bulkPart) throws StorageException {
        // In read-only mode the reservation is silently skipped and no exception is thrown.
        if (readOnly) {
            return;
        }

        try {
            Callback databaseConnection = AppContext.newConnection();
            final ReserveLotsTask databaseRequest = new ReserveLotsTask(this, productId, quantity, bulkPart, databaseConnection);
            new Thread(databaseRequest).start();
            // The method has no result to convert; success is simply the absence of a recorded
            // error.
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas rezerwowania partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd rezerwacji partii towaru", ex);
        
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas rezerwowania partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd rezerwacji partii towaru", ex);
        
        }

    }

    @Override
    public void cancelReservation(ProductRef2 productId, Amount quantity) throws StorageException {
        // The same read-only guard as reserveLots applies, so a skipped reservation is not
        // followed by a real cancellation.
        if (readOnly) {
            return;
        }

        try {
            Callback databaseConnection = AppContext.newConnection();
            // The task carries only the product and the quantity; there is no bulk flag for
            // cancellation.
            final CancelReservationTask databaseRequest = new CancelReservationTask(this, productId, quantity, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wycofania rezerwacji partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd wycofania rezerwacji partii towaru", ex);
        
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wycofania rezerwacji partii towaru, id=" + productId.toString(), ex);
            throw new StorageException("Błąd wycofania rezerwacji partii towaru", ex);
        
        }

    }

    @Override
    public Lot findLot(ProductRef2 _productRef, Amount _expiryDate, String _lotNr, Amount _loadUnit) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            final FindLotTask databaseRequest = new FindLotTask(this, _productRef, _expiryDate, _lotNr, _loadUnit, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) { 
                throw databaseRequest.error;
            }

            // When no lot matches, the method returns null rather than building an empty
            // StoredLot.
            if (databaseRequest.result == null) {
                return null;
            }
   
            final DataRecord dataRecord = databaseRequest.result;
            return new StoredLot(this, dataRecord);
        
        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wyszukiwania partii towaru");
            throw new StorageException("Błąd podczas wyszukiwania partii towaru", ex);
        
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wyszukiwania partii towaru", ex);
            throw new StorageException("Błąd podczas wyszukiwania partii towaru", ex);
        
        } catch (RecordException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wyszukiwania partii towaru", ex);
            throw new StorageException("Błąd podczas wyszukiwania partii towaru", ex);
        }
    }

    @Override
    public HashMap<String, LotStock> findLotStocks(ProductRef2[] docs) throws StorageException {
        try {
            Callback databaseConnection = AppContext.newConnection();
            // The docs array is handed to findLots, which produces the whole stock map in one
            // call.
            final LotsByItemTask databaseRequest = new LotsByItemTask(this, docs, databaseConnection);
            new Thread(databaseRequest).start();
            databaseConnection.waitForCompletion();

            if (databaseRequest.error != null) {
                throw databaseRequest.error;
            }

            // The map is returned exactly as the task stored it, keyed by String.
            return databaseRequest.stocks;

        } catch (DatabaseException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wyszukiwania partii towaru");
            throw new StorageException("Błąd podczas wyszukiwania partii towaru", ex);
        
        } catch (InterruptedOperationException ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wyszukiwania partii towaru", ex);
            throw new StorageException("Błąd podczas wyszukiwania partii towaru", ex);
        
        }

    }
    
    @Override
    public boolean isSupported() {
        // This implementation always reports itself as supported.
        return true;
    }
}
