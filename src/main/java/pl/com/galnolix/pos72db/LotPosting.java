/*
 * Builds and writes one LotStoreParam row keyed by LotId and ParamType, with the text in
 * ParamValue. The setters fill columns on the RowEntity. save and post both end in saveOrInsert,
 * so the choice between update and insert rests only on checkExisting.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** One LotStoreParam row: a typed text of a lot (ParamType 101-104: the lot's descriptions 1-4). */
public class LotPosting extends RowEntity {

    public LotPosting() {
        super("LotStoreParam", null, "LotId", "ParamType");
    }

    public LotPosting(Integer lotId, Integer paramType, String value) {
        // Runs the no-argument constructor first, so the table and key columns are set before any
        // column value.
        this();
        setLotId(lotId);
        set("ParamType", paramType);
        set("ParamValue", value);
    }

    public void setLotId(Integer value) {
        set("LotId", value);
    }

    /** The parameter type; LotQueries keys the posting of a receipt item by its ReceiptItemId. */
    public void setReceiptItemId(Integer value) {
        set("ParamType", value);
    }

    /** The parameter text. */
    public void setDocNr(String value) {
        set("ParamValue", value);
    }

    /** With checkExisting the row of the same lot and type is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /**
     * Same as save; both names lead to one write.
     */
    public void post(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        save(checkExisting, conn, close);
    }
}
