/*
 * Reads and writes the shop information as name-value pairs of one Settings group, and keeps the
 * last full set in a static field. read either returns that kept record or queries the group
 * again. saveShop and saveNonShop write every field, with isShop set by which of them is called.
 * Both paths release the connection passed in and hold the class lock.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Iterator;

import pl.com.galnolix.pos72db.DocumentNumberFormats;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.DocumentField;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;

/**
 * The shop information (name, address, NIP, BDO, shop number, bank) kept in the Settings table,
 * group "ShopInfo", one entry a field; isShop tells a shop from a station that is none. The last
 * record read or written is kept for reads that need not go to the database.
 */
class ShopInfoStore {

    static final String GROUP = "ShopInfo";
    /**
     * Null until the first successful read or save. read and save both hold the class lock while
     * they touch it.
     */
    private static DataRecord last;

    static synchronized DataRecord read(DbConnection3 conn, boolean fromDb) throws DatabaseException {
        if (!fromDb && last != null) {
            // The connection is released on this path too, so every call releases the caller's
            // connection, whichever path it takes.
            conn.release();
            return last;
        }
        DataMap info = new DataMap();
        try {
            java.util.ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dGroup", GROUP));
            RecordCursor c = NamedQueryParams.query(conn, "SELECT Name, [Value] FROM Settings WHERE ParamGroup=:dGroup", p, null, false);
            try {
                while (c.next()) {
                    info.put(c.getRecord().getString("Name"), c.getRecord().getString("Value"));
                }
            } finally {
                c.close();
            }
        } catch (DbException | RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            conn.release();
        }
        // Set only after the whole group was read; a failed read leaves the previous record in
        // place.
        last = info;
        return info;
    }

    static void saveShop(DbConnection3 conn, DataRecord info) throws DatabaseException {
        save(conn, info, true);
    }

    static void saveNonShop(DbConnection3 conn, DataRecord info) throws DatabaseException {
        save(conn, info, false);
    }

    private static synchronized void save(DbConnection3 conn, DataRecord info, boolean shop) throws DatabaseException {
        DataMap saved = new DataMap();
        try {
            for (Iterator<DocumentField> it = info.fieldIterator(); it.hasNext();) {
                DocumentField f = it.next();
                if (!f.getName().equalsIgnoreCase("isShop")) {
                    // A null value is written as an empty string, and the kept record gets the
                    // same text.
                    String v = f.getValue() == null ? "" : f.getValue().toString();
                    DocumentNumberFormats.write(conn, "Settings", GROUP, f.getName(), v);
                    saved.put(f.getName(), v);
                }
            }
            DocumentNumberFormats.write(conn, "Settings", GROUP, "isShop", shop ? "1" : "0");
            saved.put("isShop", shop ? "1" : "0");
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            conn.release();
        }
        // Reached only when every write succeeded. A failure partway leaves the earlier settings
        // written while the kept record stays as it was.
        last = saved;
    }
}
