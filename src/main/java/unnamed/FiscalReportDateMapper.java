/*
 * Maps each row of the report-dates query to a two-column record. The first column is an
 * identifier built from posid and frid through the shared IdentifierFactory, and the second is the
 * report date, looked up under the query's aliases.
 */
package unnamed;

class FiscalReportDateMapper implements QueryOptions
{

	@Override
	public ColumnMap describeColumns(ColumnMap schemaArg) {

		ColumnMap schema = RecordUtils.newColumnMap();
		
		schema.put("frId", new ColumnDef(0, ValueType.IDENTIFIER));
		schema.put("ReportDate", new ColumnDef(1, ValueType.DATE));
	
				
		return schema;
	}
	
	@Override
	public Object[] mapRow( ColumnMap schemaArg, Object[] row) {
		
		Object[] values = new Object[2];

		values[0] = FiscalReportDao.getHelper().createIntArrayIdentifier(
				RecordUtils.toInt(row[schemaArg.get("posid").getIndex()]),
				RecordUtils.toInt(row[schemaArg.get("frid").getIndex()]));	
		
		values[1] = row[schemaArg.get("reportDate").getIndex()];


		return values;
		
	}

} // --- end ---
