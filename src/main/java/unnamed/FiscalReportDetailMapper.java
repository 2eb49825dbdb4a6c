/*
 * Folds the joined header and VAT rows of one report into a single six-column record. isNewGroup
 * starts a new group whenever frid differs between consecutive rows. mapRows then takes the header
 * fields from the group's first row and builds the VatInfo table from all of its rows.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;

class FiscalReportDetailMapper implements GroupRowMapper
{
	
	


	@Override
	public ColumnMap describeColumns(ColumnMap schemaArg) {
		ColumnMap schema = RecordUtils.newColumnMap();
		
		schema.put("frId", new ColumnDef(0, ValueType.IDENTIFIER));
		schema.put("Number", new ColumnDef(1, ValueType.INTEGER));
		schema.put("ReportDate", new ColumnDef(2, ValueType.DATE));
		schema.put("receiptCount", new ColumnDef(3,ValueType.INTEGER));
		schema.put("VatInfo", new ColumnDef(4,ValueType.TABLE));
		schema.put("OperatorId", new ColumnDef(5,ValueType.IDENTIFIER));
		
		
		return schema;		
	}


	@Override
	public Object[] mapRows(ColumnMap schemaA, ArrayList<Object[]> rows) {
		Object[] values = new Object[6];

		values[0] = FiscalReportDao.getHelper().createIntArrayIdentifier(
				RecordUtils.toInt(rows.get(0)[schemaA.get("posid").getIndex()]),
				RecordUtils.toInt(rows.get(0)[schemaA.get("frid").getIndex()]) );
		values[1] = rows.get(0)[schemaA.get("number").getIndex()];
		values[2] = rows.get(0)[schemaA.get("ReportDate").getIndex()];
		values[3] = rows.get(0)[schemaA.get("ReceiptCount").getIndex()];
		
		
		// A missing or null operator column yields a null identifier rather than an operator id.
		if(schemaA.has("operatorid") && 
			rows.get(0)[schemaA.get("Operatorid").getIndex()] != null)
			values[5] = FiscalReportDao.getHelper().createIntIdentifier(RecordUtils.toInt(rows.get(0)[schemaA.get("Operatorid").getIndex()]) );
		else
			values[5] = FiscalReportDao.getHelper().createNullIdentifier();

		
	
		DataList table = new DataList(ValueType.STRUCT) ;
		// Adds one struct per joined row, so three VAT rates give three entries, each holding
		// brutto, Vat and vatRateValue.
		for(int i = 0;i<rows.size();i++)
		{
			DataMap row = new DataMap() ;
			row.put("brutto", (BigDecimal)rows.get(i)[schemaA.get("brutto").getIndex()]);
			row.put("Vat", (BigDecimal)rows.get(i)[schemaA.get("vatValue").getIndex()]);
			row.put("vatRateValue", (BigDecimal)rows.get(i)[schemaA.get("vatRate").getIndex()]);
			table.add(row);
		}
		values[4] = table;
		return values;
		
	}
	
	

	@Override
	public boolean isNewGroup(ColumnMap schemaA, Object[] row1, Object[] row2) {
		
		ColumnDef col1 = schemaA.get("frid") ;
		if(RecordUtils.toInt(row1[col1.getIndex()]) != RecordUtils.toInt(row2[col1.getIndex()]))
			return true ;
		return false;
	}


} // --- end ---
