/*
 * Maps a result row to a one-value record holding only the LastUpdate date; VatRateDao.save uses
 * it to read a rate's stored LastUpdate before deciding whether REGENERATEDATABASE may overwrite
 * that row.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

class LastUpdateMapper5 implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newColumnMap();
        toLayout.put("LastUpdate", DbConnectionFactory.column(0, ValueType.DATE));
        
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[1];

        toRow[0] = (Date) fromRow[fromLayout.get("LastUpdate").getIndex()];
        return toRow;
    }
}
