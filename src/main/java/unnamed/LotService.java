/*
 * Contract for lot storage. Every query and reservation method can throw StorageException, while
 * setReadOnly and isSupported cannot. Results come back either as Lot arrays or ArrayLists of
 * entries and summaries, a RecordList, or a map of LotStock. cancelReservation takes the same
 * product and quantity arguments as reserveLots.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

// Lots (batches) of products: load, find, reserve and summaries (LotDataService).
public interface LotService {

    void setReadOnly(boolean readOnly);

    Lot[] loadLots(ProductRef2 productId, Amount stockQuantity, boolean bulkOnly) throws StorageException;

    Lot findLastLot(String productId, Amount stockQuantity, ProductRef2 productRef) throws StorageException;

    boolean hasNoLots(String lotNumber) throws StorageException;

    Lot[] findLotsByDocAndItem(ProductRef2 lotNumber, ProductRef2 productId) throws StorageException;

    ArrayList<LotEntry> findLotEntries(ProductRef2[] docIdSet, ProductRef2 excludeDocId, ProductRef2 productId) throws StorageException;

    ArrayList<LotEntry> findLotEntriesForDocument(ProductRef2 docId) throws StorageException;

    RecordList findLotRecords(int arg1, int arg2, int arg3) throws StorageException;

    ArrayList<LotSummary> findLotSummaries(int index, boolean closedLots) throws StorageException;

    Lot findFirstLot(ProductRef2 productId, boolean bulkOnly, boolean closedLots) throws StorageException;

    void reserveLots(ProductRef2 productId, Amount quantity, boolean bulkPart) throws StorageException;

    void cancelReservation(ProductRef2 productId, Amount quantity) throws StorageException;

    Lot findLot(ProductRef2 _productRef, Amount _expiryDate, String _lotNr, Amount _loadUnit) throws StorageException;

    /**
     * Each map value is a LotStock that gathers the lot stock rows of one product.
     */
    HashMap<String, LotStock> findLotStocks(ProductRef2[] docs) throws StorageException;

    boolean isSupported();
}
