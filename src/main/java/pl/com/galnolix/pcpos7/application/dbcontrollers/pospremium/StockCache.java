/*
 * Keeps Stock rows in a map keyed by product and store. The map is topped up by reading only the
 * rows whose LastUpdate is at or after the newest one seen. Every factory and reload method goes
 * to the one synchronized read. That read advances the high-water mark and notifies the listeners
 * when rows came back. Lookups, quantities, the full list and the changed-product query use the
 * map only.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.DataList;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.ReceiptChangeSet;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * The rows of the Stock table kept in memory, by product and store. A reload reads only the rows
 * changed since the newest LastUpdate read so far.
 */
public class StockCache {

    /**
     * Keys are productId:storeId text, built by key when reading and by get when looking up; the
     * two forms must stay identical.
     */
    private final HashMap<String, DataRecord> rows = new HashMap<String, DataRecord>();
    /**
     * Highest LastUpdate read so far. It is null before the first dated row and after clear, which
     * makes the next read fetch the whole table.
     */
    private Date newest;
    // told (scheduleChanged) after a read that took in changed rows
    private final List<ReceiptChangeSet> listeners = new ArrayList<ReceiptChangeSet>();

    /**
     * Instances come only from load or create, so every cache has been read once before it is
     * handed out.
     */
    private StockCache() {
    }

    /** A cache filled with all Stock rows. */
    public static StockCache load(DbConnection3 conn, IdentifierFactory ids, boolean close) throws DatabaseException {
        StockCache cache = new StockCache();
        cache.read(conn, close);
        return cache;
    }

    /** As load. */
    public static StockCache create(DbConnection3 conn, IdentifierFactory ids, boolean close) throws DatabaseException {
        return load(conn, ids, close);
    }

    /** Reads the Stock rows changed since the last read into the cache. */
    public static void reload(DbConnection3 conn, StockCache cache, IdentifierFactory ids, boolean close)
            throws DatabaseException {
        cache.read(conn, close);
    }

    /** As reload. */
    public static void refresh(DbConnection3 conn, StockCache cache, IdentifierFactory ids, boolean close)
            throws DatabaseException {
        cache.read(conn, close);
    }

    /** As reload. */
    public static void update(DbConnection3 conn, StockCache cache, IdentifierFactory ids, boolean close)
            throws DatabaseException {
        cache.read(conn, close);
    }

    private synchronized void read(DbConnection3 conn, boolean close) throws DatabaseException {
        List<QueryParam2> params = NamedQueryParams.newParams();
        String sql = "SELECT * FROM Stock";
        if (newest != null) {
            // With >=, rows stamped at exactly the newest time are read again and simply replace
            // themselves in the map.
            sql += " WHERE LastUpdate>=:dSince";
            params.add(NamedQueryParams.param("dSince", newest));
        }
        try {
            RecordCursor c = NamedQueryParams.query(conn, sql, params, null, close);
            try {
                int changed = 0;
                while (c.next()) {
                    changed++;
                    DataRecord r = c.getRecord();
                    // Rows are only added or replaced here; a row removed from Stock stays until
                    // clear.
                    rows.put(key(r.getValue("ProductId"), r.getValue("StoreId")), r);
                    Date d = r.getDate("LastUpdate");
                    // newest only moves forward, and a row without a LastUpdate never changes it.
                    if (d != null && (newest == null || d.after(newest))) {
                        newest = d;
                    }
                }
                if (changed > 0) {
                    // A copy is iterated, so a listener may add or remove listeners from inside
                    // scheduleChanged without breaking the loop.
                    for (ReceiptChangeSet l : new ArrayList<ReceiptChangeSet>(listeners)) {
                        l.scheduleChanged();
                    }
                }
            } finally {
                c.close();
            }
        } catch (DbException | RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public synchronized void addListener(ReceiptChangeSet listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ReceiptChangeSet listener) {
        listeners.remove(listener);
    }

    /** Forgets the rows read, so the next read takes all Stock rows again. */
    public synchronized void clear() {
        rows.clear();
        newest = null;
    }

    private static String key(Object productId, Object storeId) {
        // A null store id counts as 0. Product 12 with no store is kept under 12:0, which get(12,
        // 0) finds.
        return RecordUtils.toInt(productId) + ":" + (storeId == null ? 0 : RecordUtils.toInt(storeId));
    }

    /** The stock row of the product in the store, or null. */
    public synchronized DataRecord get(int productId, int storeId) {
        return rows.get(productId + ":" + storeId);
    }

    /** The quantity of the product in the store; zero when the cache has no row for it. */
    public synchronized BigDecimal getQuantity(int productId, int storeId) throws RecordException {
        DataRecord r = get(productId, storeId);
        BigDecimal q = r == null ? null : r.getDecimal("Quantity");
        // A missing row and a null Quantity both give ZERO, so callers cannot tell them from a
        // real zero.
        return q == null ? BigDecimal.ZERO : q;
    }

    /** All cached stock rows. */
    public synchronized RecordList getStructure() {
        // A new list is built on each call, filled from the map in no fixed order.
        DataList list = new DataList(ValueType.STRUCT);
        for (DataRecord r : rows.values()) {
            list.add(r);
        }
        return list;
    }

    /** The ids of the products whose stock changed between the two times (milliseconds). */
    public synchronized Set<Integer> getEditedProductIds(long from, long to, IdentifierFactory ids)
            throws RecordException {
        HashSet<Integer> result = new HashSet<Integer>();
        for (DataRecord r : rows.values()) {
            Date d = r.getDate("LastUpdate");
            // Both bounds are inclusive: with from 1000 and to 2000, a row stamped 2000 counts.
            // Only cached rows are seen, and a product stocked in several stores appears once.
            if (d != null && d.getTime() >= from && d.getTime() <= to) {
                result.add(Integer.valueOf(RecordUtils.toInt(r.getValue("ProductId"))));
            }
        }
        return result;
    }
}
