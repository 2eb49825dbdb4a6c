/*
 * Extends the base mapping of invoice items with one column that is looked up in the database for
 * every row. describeColumns must run before mapRow: it records how wide the base output is and
 * appends ItemRelatedInfo right after it. mapRow then uses that width to size each row and to put
 * the looked-up value last.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Row mapper of the items of an invoice: product and VAT rate ids as identifiers, ReceiptItemId as
 * it is, and ItemRelatedInfo, the item's description 16 (the receipt line it was taken from, as the
 * document writer stores it; "" when it has none), read on the session.
 */
class ReceiptItemRowMapper extends PassThroughMapper {

    /**
     * PosId and ReceiptId of the invoice, decoded once in the constructor; index 0 and index 1
     * become the two invoice ids passed to readInfo.
     */
    private final int[] invoiceId;
    private final DbConnection3 session;
    /**
     * Width of the base columns, set by describeColumns and 0 before it runs; with five base
     * columns, ItemRelatedInfo gets index 5 and each mapped row has length 6.
     */
    private int size;

    ReceiptItemRowMapper(ProductRef2 invoiceId, IdentifierFactory ids, DbConnection3 session) {
        super(ids, "ProductId", "VatRateId");
        this.invoiceId = ids.getIntArrayValue(invoiceId);
        this.session = session;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap to = super.describeColumns(columns);
        size = to.width();
        to.put("ItemRelatedInfo", new ColumnDef(size, ValueType.STRING));
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] head = super.mapRow(columns, row);
        Object[] out = new Object[size + 1];
        System.arraycopy(head, 0, out, 0, Math.min(head.length, size));
        ColumnDef item = columns.get("ReceiptItemId");
        try {
            // The item id comes from the raw row, not from the base output; a DbException from the
            // read is wrapped in a RecordException so it fits the mapper's signature.
            out[size] = ItemInfoWriter.readInfo(session, invoiceId[0], invoiceId[1], RecordUtils.toInt(row[item.getIndex()]), 16, false);
        } catch (DbException e) {
            throw new RecordException("B\u0142\u0105d odczytu pozycji faktury", e);
        }
        return out;
    }
}
