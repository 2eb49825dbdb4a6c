/*
 * Loops on whatever thread runs it until stopRequested is set or the thread is interrupted. Each
 * pass runs three queries on one main connection and writes into the owner's two concurrent maps:
 * refs maps a POS name to its group identifier, and values maps a cache key to setting text. This
 * code only puts entries, so rows deleted in the database keep their last cached value.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/**
 * Fills the controller's setting caches from the database until stopped: the POS group of each POS
 * name, the POS group settings (PosConfigParam, parts joined in Ordinal order) and the global
 * settings (Config), then again every minute.
 */
class CacheWorker implements Runnable {

    private static final long PAUSE_MS = 60000L;

    /**
     * volatile so a stop set on another thread is seen here; it is checked before each pass and
     * between sleeps, so during the pause a stop takes effect within about half a second.
     */
    volatile boolean stopRequested = false;
    private final PosPremiumController owner;
    private final ConcurrentHashMap<String, ProductRef2> refs;
    private final ConcurrentHashMap<String, String> values;

    CacheWorker(PosPremiumController owner) {
        this.owner = owner;
        this.refs = owner.refCache;
        this.values = owner.valueCache;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            try {
                load();
            } catch (Throwable e) {
                owner.getLogger().log(Level.INFO, "Odczyt ustawień do pamięci nie powiódł się", e);
            }
            for (long waited = 0; waited < PAUSE_MS && !stopRequested; waited += 500) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the worker at once, without another pass.
                    return;
                }
            }
        }
    }

    private void load() throws Exception {
        DbConnection3 conn = owner.getMainConnection();
        try {
            RecordCursor c = NamedQueryParams.query(conn, "SELECT Name, PosGroupId FROM Pos WHERE IsActive=1",
                    NamedQueryParams.newParams(), null, false);
            while (c.next()) {
                DataRecord r = c.getRecord();
                // Rows with a null name or group are skipped; a later row with the same name
                // overwrites an earlier one.
                if (r.getString("Name") != null && r.getValue("PosGroupId") != null) {
                    refs.put(r.getString("Name"), IdentifierFactories.create().createIntIdentifier(r.getInteger("PosGroupId").intValue()));
                }
            }
            c.close();
            // The ordering puts every part of one setting together and in Ordinal order, which the
            // joining below relies on.
            c = NamedQueryParams.query(conn, "SELECT PosGroupId, ParamGroup, ParamName, ParamValue FROM PosConfigParam"
                    + " ORDER BY PosGroupId, ParamGroup, ParamName, Ordinal", NamedQueryParams.newParams(), null, false);
            String last = null;
            StringBuilder value = new StringBuilder();
            while (c.next()) {
                DataRecord r = c.getRecord();
                // A null PosGroupId throws on intValue, which ends this pass through the catch in
                // run.
                ProductRef2 group = IdentifierFactories.create().createIntIdentifier(r.getInteger("PosGroupId").intValue());
                String key = owner.cacheKey(group, r.getString("ParamGroup"), r.getString("ParamName"));
                // Example: parts 'ab' and 'cd' of setting x, then 'e' of setting y, store 'abcd'
                // for x when y begins and 'e' after the loop.
                if (!key.equals(last)) {
                    if (last != null) {
                        values.put(last, value.toString());
                    }
                    last = key;
                    value.setLength(0);
                }
                value.append(r.getString("ParamValue") == null ? "" : r.getString("ParamValue"));
            }
            // The last setting has no key change after it, so it is stored here; with no rows
            // nothing is stored.
            if (last != null) {
                values.put(last, value.toString());
            }
            c.close();
            c = NamedQueryParams.query(conn, "SELECT ParamGroup, Name, [Value] FROM Config", NamedQueryParams.newParams(),
                    null, false);
            while (c.next()) {
                DataRecord r = c.getRecord();
                if (r.getString("Value") != null) {
                    // Global keys are built here as -:group:name, while group keys come from
                    // owner.cacheKey; rows with a null value are skipped.
                    values.put("-:" + r.getString("ParamGroup") + ":" + r.getString("Name"), r.getString("Value"));
                }
            }
            c.close();
        } finally {
            conn.release();
        }
    }
}
