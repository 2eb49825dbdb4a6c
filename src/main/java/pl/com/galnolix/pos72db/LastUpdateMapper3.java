/*
 * Row mapper for single-column LastUpdate queries: describeColumns maps LastUpdate to column 0 as
 * a DATE, and mapRow returns a one-element array holding that value as a java.sql.Date.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnMap;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

class LastUpdateMapper3 implements QueryOptions {
	@Override
	public ColumnMap describeColumns(ColumnMap rst) {
		ColumnMap mapping = RecordUtils.newColumnMap();
		mapping.put("LastUpdate",
				DbConnectionFactory.column(0, ValueType.DATE));
		return mapping;
	}

	@Override
	public Object[] mapRow(ColumnMap rst, Object[] values) {
		Object[] result = new Object[1];
		result[0] = ((java.sql.Date) values[rst.get("LastUpdate")
				.getIndex()]);
		return result;
	}
}
