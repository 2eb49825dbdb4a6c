/*
 * Maps a row to an integer VAT value, read from the value column through an Amount, together with
 * the external id.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class VatValueMapper implements QueryOptions{

	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();
		result.put("VatValueInInt", new ColumnDef(0, ValueType.INTEGER));
		result.put("externalid", new ColumnDef(1, ValueType.STRING));
		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[2];
		int res = AmountFactory.of((BigDecimal) values[columns.get("value").getIndex()]).intValue();
		// Only -1 is changed, becoming -100; every other value passes through unchanged, so 23
		// stays 23.
		if(res==-1) { res=res*100;}
		result[0] = res;
		result[1] = values[columns.get("externalid").getIndex()];
		return result;
	}	
}
