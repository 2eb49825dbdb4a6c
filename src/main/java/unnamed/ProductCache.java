/*
 * Indexes product ids by barcode text and by article number, each key mapping to a list of
 * distinct ids. load walks a RecordCursor, skipping columns that have no value, then marks the
 * cache as loaded and fires the pending callback once. Every public method synchronizes on the
 * cache, so loads and lookups from different threads do not interleave. Lookups throw
 * CacheMissException for an unknown key instead of returning an empty array.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

// Products indexed by barcode and by article, filled from the product records the engine loads (ProductCacheListener).
public class ProductCache {

    private final HashMap<String, ArrayList<ProductRef2>> byCode = new HashMap<String, ArrayList<ProductRef2>>();
    private final HashMap<Integer, ArrayList<ProductRef2>> byArticle = new HashMap<Integer, ArrayList<ProductRef2>>();
    private boolean loaded = false;
    private Callback callback = null;

    // A callback set after the first load is fired at once.
    public synchronized void setCallback(Callback callback) {
        // A callback set before loading is kept and fired by load. A second setCallback made
        // before loading replaces the first, so only the last one fires.
        if (loaded && callback != null) {
            callback.complete();
        } else {
            this.callback = callback;
        }
    }

    public synchronized void load(RecordCursor records) {
        try {
            while (records.hasNext()) {
                DataRecord rec = records.nextRecord();
                ProductRef2 id = rec.getRef("ProductId");
                if (rec.hasValue("Barcode")) {
                    add(byCode, rec.getString("Barcode"), id);
                }
                if (rec.hasValue("ArticleId")) {
                    add(byArticle, rec.getInteger("ArticleId"), id);
                }
            }
        } catch (RuntimeException e) {
            // A failing record ends the loop and is logged. The cache still counts as loaded, with
            // whatever was indexed before the failure.
            AppContext.getLogger().log(Level.SEVERE, "Błąd ładowania bufora towarów", e);
        } finally {
            // The cursor is always closed here, even on failure, so the cache owns the cursor it
            // is given.
            records.close();
        }
        // Indexes are never cleared, so a second load adds to the ids of earlier loads.
        loaded = true;
        if (callback != null) {
            callback.complete();
            callback = null;
        }
    }

    private static <K> void add(HashMap<K, ArrayList<ProductRef2>> index, K key, ProductRef2 id) {
        ArrayList<ProductRef2> ids = index.get(key);
        if (ids == null) {
            ids = new ArrayList<ProductRef2>();
            index.put(key, ids);
        }
        // contains keeps each list free of duplicates and depends on ProductRef2 equality.
        if (!ids.contains(id)) {
            ids.add(id);
        }
    }

    // The barcodes held now.
    public synchronized java.util.List<String> getCodes() {
        // Returns a new list, so callers can change it without touching the index.
        return new ArrayList<String>(byCode.keySet());
    }

    public synchronized ProductRef2[] findByCode(String code) throws CacheMissException {
        ArrayList<ProductRef2> ids = byCode.get(code);
        if (ids == null) {
            throw new CacheMissException(code);
        }
        return ids.toArray(new ProductRef2[ids.size()]);
    }

    public synchronized ProductRef2[] findByArticleId(int articleId) throws CacheMissException {
        ArrayList<ProductRef2> ids = byArticle.get(Integer.valueOf(articleId));
        if (ids == null) {
            throw new CacheMissException(String.valueOf(articleId));
        }
        return ids.toArray(new ProductRef2[ids.size()]);
    }
}
