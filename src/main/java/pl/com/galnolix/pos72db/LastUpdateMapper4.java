/*
 * QueryOptions that UnitNameDao.write passes when it reads a stored row's LastUpdate.
 * describeColumns declares a single DATE column at position 0, and mapRow returns the LastUpdate
 * field, found by its index, as a one-element row.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ValueType;

// Reads only the LastUpdate column of a result row.
class LastUpdateMapper4 implements QueryOptions {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("LastUpdate", DbConnectionFactory.column(0, ValueType.DATE));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] fields) {
        Object[] result = new Object[1];
        // The cast to java.sql.Date throws ClassCastException if the driver returns another type.
        result[0] = (Date) fields[columns.get("LastUpdate").getIndex()];
        return result;
    }

}
