/*
 * Writes one DocumentLink row that joins two documents. The identifier factory splits both
 * references into (PosId, ReceiptId) pairs, and the link type is stored alongside them.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;

/**
 * Links a safe inventory document to the documents it covers (ReceiptToReceipt).
 */
final class SafeInventoryLinker {

    private SafeInventoryLinker() {
    }

    /** Adds the link of the type from the document docId to the document linked. */
    static void link(ProductRef2 docId, ProductRef2 linked, int type, DbConnection3 conn, IdentifierFactory ids)
            throws DbException, RecordException {
        // Each reference must give at least two ints, with index 0 as PosId and index 1 as
        // ReceiptId; a shorter array throws ArrayIndexOutOfBoundsException.
        int[] from = ids.getIntArrayValue(docId);
        int[] to = ids.getIntArrayValue(linked);
        DocumentLink link = new DocumentLink();
        link.setPosId(from[0]);
        link.setReceiptId(from[1]);
        link.setPosId2(to[0]);
        link.setReceiptId2(to[1]);
        link.setType(type);
        // The close flag is false, so the caller's connection stays open after the save.
        link.save(true, conn, false);
    }
}
