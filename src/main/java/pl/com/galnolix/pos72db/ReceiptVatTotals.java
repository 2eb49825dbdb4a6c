/*
 * Reads all ReceiptVat rows of one receipt, ordered by rate, into a record list. The rows are not
 * filtered by Type, so a rate stored under several summary indexes appears once for each index.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordList;
import unnamed.RecordUtils;

/**
 * The stored VAT totals of one receipt (ReceiptVat): per rate VatRate, Brutto, Netto and Vat.
 */
public class ReceiptVatTotals {

    private ReceiptVatTotals() {
    }

    public static RecordList read(Integer posId, Integer receiptId, DbConnection3 session, boolean close)
            throws DbException {
        List<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", posId));
        params.add(NamedQueryParams.param("dReceiptId", receiptId));
        // close is handed to the query, while the cursor itself is closed in the finally block
        // even when reading a row fails.
        RecordCursor c = NamedQueryParams.query(session, "SELECT VatRate, Brutto, Netto, Vat FROM ReceiptVat"
                + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId ORDER BY VatRate", params, null, close);
        ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
        try {
            while (c.next()) {
                rows.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        // The list is empty when the receipt has no VAT rows.
        return RecordUtils.toList(rows);
    }
}
