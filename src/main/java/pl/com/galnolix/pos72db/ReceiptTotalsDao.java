/*
 * Reads a document's header row and its VAT rows over one connection and merges them into a single
 * map. The composite docId is decoded into PosId (index 0) and ReceiptId (index 1), and the same
 * parameter list serves both queries.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;

// A document's totals: its Receipt row (DocNr, Type, Total*) with its VAT summary rows as the list Vat.
public final class ReceiptTotalsDao {

    private ReceiptTotalsDao() {
    }

    public static DataRecord load(ProductRef2 docId, DbConnection3 conn, boolean close) throws DbException, RecordException {
        try {
            int[] key = IdentifierFactories.create().getIntArrayValue(docId);
            ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
            params.add(DbConnectionFactory.param("PosId", Integer.valueOf(key[0])));
            params.add(DbConnectionFactory.param("ReceiptId", Integer.valueOf(key[1])));
            // Both queries run with close false, so the connection stays open for the second one;
            // the finally block closes it once when close is set, even if a query fails.
            DataRecord header = DbConnectionFactory.querySingle(conn, "SELECT PosId, ReceiptId, DocNr, Type, TotalBrutto, TotalNetto,"
                    + " TotalToPay, TotalDiscount, ValueDiscount, TotalBill, TotalPrePaid FROM Receipt"
                    + " WHERE PosId = :PosId AND ReceiptId = :ReceiptId", params, null, "Brak dokumentu " + docId, false);
            RecordCursor vat = DbConnectionFactory.query(conn, "SELECT VatRate, Netto, Vat, Brutto, Type FROM ReceiptVat"
                    + " WHERE PosId = :PosId AND ReceiptId = :ReceiptId ORDER BY VatRate", params, null, false);
            ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
            while (vat.next()) {
                rows.add(vat.getRecord());
            }
            // The header's fields become a map, and the VAT rows, ordered by rate, are added as
            // the list field Vat; that list is empty when the document has no VAT rows.
            DataMap result = RecordUtils.toMap(header);
            result.put("Vat", RecordUtils.toList(rows));
            return result;
        } finally {
            if (close) {
                conn.close();
            }
        }
    }
}
