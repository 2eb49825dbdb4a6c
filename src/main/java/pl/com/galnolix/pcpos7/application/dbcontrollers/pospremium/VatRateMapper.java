/*
 * Maps a VAT rate row to id, external id, value and active flag, placed at the positions that
 * describeColumns declares.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class VatRateMapper implements QueryOptions {

	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();
		
		result.put("Vatrateid", new ColumnDef(0, ValueType.INTEGER));
		result.put("Externalid", new ColumnDef(1, ValueType.STRING));
		result.put("Value", new ColumnDef(2, ValueType.BIGDECIMAL));
		result.put("isactive", new ColumnDef(3, ValueType.BOOLEAN));
		
		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[4];
		result[0]=(RecordUtils.toInt(values[columns.get("Vatrateid").getIndex()]));
		result[1]=(values[columns.get("externalid").getIndex()]);
		// The value is parsed from its string form into a BigDecimal.
		result[2]=(AmountFactory.parse(values[columns.get("value").getIndex()].toString()).toBigDecimal());
		// Any nonzero isactive becomes true: "1" gives true and "0" gives false.
		result[3]=(AmountFactory.parse(values[columns.get("isactive").getIndex()].toString()).signum()!=0);
		return result;
	}

}
