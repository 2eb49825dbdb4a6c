/*
 * Collapses all rows of one refund receipt into a single record with four fixed columns. Because
 * isNewGroup never splits, every row handed in forms one group. Receipt-level fields come from the
 * first row, while each row that has a DescType adds one entry to the Descriptions list.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.GroupRowMapper;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the rows of a refund receipt with its ReceiptToReceipt link and its descriptions (one row per
 * description) to one record: DocNumber, the original receipt as OriginalSystemNumber and
 * Originalposid, and Descriptions, a list of DescType and Description.
 */
class ReceiptOriginMapper implements GroupRowMapper {

    // The rows are read from the given session.
    ReceiptOriginMapper(DbConnection3 session) {
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("DocNumber", new ColumnDef(0, ValueType.STRING));
        result.put("OriginalSystemNumber", new ColumnDef(1, ValueType.INTEGER));
        result.put("Originalposid", new ColumnDef(2, ValueType.INTEGER));
        result.put("Descriptions", new ColumnDef(3, ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        // The caller must pass at least one row, since rows.get(0) throws on an empty list.
        Object[] first = rows.get(0);
        DataList descriptions = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            Object type = RowCopyMapper.value(columns, row, "DescType");
            // Rows without a DescType contribute nothing, so a receipt with no descriptions gets
            // an empty list.
            if (type != null) {
                DataMap d = new DataMap();
                d.put("DescType", Integer.valueOf(RecordUtils.toInt(type)));
                d.put("Description", RowCopyMapper.value(columns, row, "Description"));
                descriptions.add(d);
            }
        }
        // The order here must follow the describeColumns indices 0 to 3.
        return new Object[] {RowCopyMapper.value(columns, first, "DocNumber"),
                toInteger(RowCopyMapper.value(columns, first, "OriginalSystemNumber")),
                toInteger(RowCopyMapper.value(columns, first, "Originalposid")), descriptions};
    }

    // All rows belong to the one receipt asked for.
    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        return false;
    }

    /**
     * Keeps null as null instead of passing it to RecordUtils.toInt.
     */
    private static Integer toInteger(Object v) {
        return v == null ? null : Integer.valueOf(RecordUtils.toInt(v));
    }
}
