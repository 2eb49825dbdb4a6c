/*
 * Turns one header row into a two-value record: the row's DataDod as ReceiptDate and its Numer as
 * text.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

// Maps the receipt header row of an invoice (Dok.DataDod, Kasa.Numer) to ReceiptDate and PosNumber.
class ReceiptFilter2 implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        out.put("ReceiptDate", DbConnectionFactory.column(0, ValueType.DATE));
        out.put("PosNumber", DbConnectionFactory.column(1, ValueType.STRING));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap c, Object[] row) {
        Object pos = row[c.get("Numer").getIndex()];
        // Numer is turned into a string by toString, so 3 becomes "3", and a null number stays
        // null. Both DataDod and Numer must be present.
        return new Object[] {row[c.get("DataDod").getIndex()], pos == null ? null : pos.toString()};
    }
}
