/*
 * Loads a document's DocExt row by POS and receipt id through the inherited single-row select, and
 * exposes its Status column.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** The DocExt row of a document as read for its VAT invoice state (Status 1: saved as a VAT invoice). */
public class InvoiceVatInfo extends DocumentExtension {

    /** The DocExt row of the document, or null when it has none. */
    public static InvoiceVatInfo load(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        InvoiceVatInfo info = new InvoiceVatInfo();
        info.setPosId(Integer.valueOf(posId));
        info.setReceiptId(Integer.valueOf(receiptId));
        // selectRow reports whether a row matched; an unmatched key yields null rather than an
        // empty object.
        return info.selectRow(conn, close) ? info : null;
    }

    public Integer getStatus() {
        return getInt("Status");
    }
}
