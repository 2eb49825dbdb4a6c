/*
 * describeColumns must run before mapRow, because it records the parent's column count and loads
 * the payments once, and mapRow relies on both for every row.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a document list as document records (see DocumentRowMapper) with ReceiptPayments: the
 * payments of each document, read once for the whole list with the list's own condition and
 * parameters.
 */
class ReceiptTypeRowMapper extends DocumentRowMapper {

    private final DbConnection3 conn;
    private final int documentType;
    private final String condition;
    private final List params;
    private HashMap<String, DataList> payments;
    private int size;

    ReceiptTypeRowMapper(IdentifierFactory ids, DbConnection3 conn, int documentType, String condition, List params) {
        super(ids, conn);
        this.conn = conn;
        this.documentType = documentType;
        this.condition = condition;
        this.params = params;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap to = super.describeColumns(columns);
        size = to.width();
        // The payments column takes index size, the first slot after the parent's columns.
        to.put("ReceiptPayments", new ColumnDef(size, ValueType.TABLE));
        try {
            // The parameters are copied into a new typed list before the query receives them.
            payments = ReceiptQueries.groupPaymentsByReceipt(conn, condition, new ArrayList<QueryParam2>(params), false);
        } catch (DbException e) {
            // A database failure becomes an unchecked RecordException that names the document
            // type.
            throw new RecordException("Blad odczytu platnosci dokumentow typu " + documentType, e);
        }
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] doc = super.mapRow(columns, row);
        Object[] out = new Object[size + 1];
        // The parent's values are copied, cut at size if there are more, which leaves the last
        // slot free for payments.
        System.arraycopy(doc, 0, out, 0, Math.min(doc.length, size));
        ColumnDef pos = columns.get("PosId");
        ColumnDef receipt = columns.get("ReceiptId");
        // Unless both key columns are present, the payments slot stays null.
        if (pos != null && receipt != null) {
            // The key is the raw PosId and ReceiptId joined by a colon: PosId 3 and ReceiptId 1057
            // give "3:1057". A document with no payments gets an empty STRUCT list.
            DataList list = payments.get(row[pos.getIndex()] + ":" + row[receipt.getIndex()]);
            out[size] = list != null ? list : new DataList(ValueType.STRUCT);
        }
        return out;
    }
}
