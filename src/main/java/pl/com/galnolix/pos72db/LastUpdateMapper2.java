/*
 * Reduces a row to its LastUpdate column, cast to Date, as the single DATE column of the result;
 * writeOperator uses it to read an operator's stored timestamp before deciding whether to
 * overwrite it.
 */
package pl.com.galnolix.pos72db;

import java.util.Date;

import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

public class LastUpdateMapper2 implements QueryOptions  {

    public LastUpdateMapper2() {
        super();
    }

    @Override
    public ColumnMap describeColumns(ColumnMap original) {

        ColumnMap result;

        result = RecordUtils.newColumnMap();
        result.put("LastUpdate", DbConnectionFactory.column(0, ValueType.DATE));

        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap original,
        Object[] row) {

        Object[] result = new Object[1];

        result[0] = (Date)row[original.get("LastUpdate").getIndex()];

        return result;
    }

}
