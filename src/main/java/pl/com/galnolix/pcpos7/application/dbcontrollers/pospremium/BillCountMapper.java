/*
 * Maps a single-column count result to one integer field, TotalBillCount, converted with
 * RecordUtils.toInt; describeColumns and mapRow both use position 0 for it.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Mapuje kolumnę 'TotalBillCount' z wyniku zapytania.
 */
class BillCountMapper implements QueryOptions {
	
	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();
		result.put("TotalBillCount", new ColumnDef(0, ValueType.INTEGER));
		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[1];
		// The source column in the query result must also be named TotalBillCount for the lookup
		// to find it.
		result[0] = RecordUtils.toInt(values[columns.get("TotalBillCount").getIndex()]);
		return result;
	}
}
