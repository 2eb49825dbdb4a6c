/*
 * Inserts one ReceiptItemIndex row that stores link text for a document, and optionally for one of
 * its items. It builds its parameters through DbConnectionFactory, with names matching the column
 * names.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryParam2;

// Links a receipt item to another document line: a ReceiptItemIndex row of the given type holding the link text.
public final class ItemLinkDao {

    private ItemLinkDao() {
    }

    public static void link(String info, int type, ProductRef2 docId, ProductRef2 itemId, DbConnection3 conn,
            IdentifierFactory ids, boolean close) throws DbException {
        // The document reference resolves to [PosId, ReceiptId].
        int[] doc = ids.getIntArrayValue(docId);
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param("PosId", Integer.valueOf(doc[0])));
        params.add(DbConnectionFactory.param("ReceiptId", Integer.valueOf(doc[1])));
        // A missing or null item reference stores SQL NULL as ReceiptItemId, so the row names no
        // item.
        params.add(itemId == null || itemId.isNull() ? DbConnectionFactory.nullParam("ReceiptItemId", unnamed.SqlType.INTEGER)
                : DbConnectionFactory.param("ReceiptItemId", Integer.valueOf(ids.getIntValue(itemId))));
        params.add(DbConnectionFactory.param("Type", Integer.valueOf(type)));
        params.add(DbConnectionFactory.stringParam("ItemIndex", info));
        // The text is always stored in one row with Ordinal 0, never cut into chunks; linking
        // again with the same type adds another row with Ordinal 0.
        DbConnectionFactory.execute(conn, "INSERT INTO ReceiptItemIndex (PosId, ReceiptId, ReceiptItemId, Type, ItemIndex, Ordinal)"
                + " VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :ItemIndex, 0)", params, "", close);
    }
}
