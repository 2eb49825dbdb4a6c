package unnamed;

/**
 * Maps the date query into a report reference built from posid and frid, plus the report date.
 * Requires the DAO helper to be set.
 */
class FiscalReportDateMapper implements QueryOptions
{

	@Override
	public ColumnMap describeColumns(ColumnMap schemaArg) {

		ColumnMap schema = RecordUtils.newSchema();
		
		schema.put("frId", new ColumnDef(0, ValueType.IDENTIFIER));
		schema.put("ReportDate", new ColumnDef(1, ValueType.DATE));
	
				
		return schema;
	}
	
	@Override
	public Object[] mapRow( ColumnMap schemaArg, Object[] row) {
		
		Object[] values = new Object[2];

		values[0] = FiscalReportDao.getHelper().productRef(
				RecordUtils.toInt(row[schemaArg.column("posid").index()]),
				RecordUtils.toInt(row[schemaArg.column("frid").index()]));	
		
		values[1] = row[schemaArg.column("reportDate").index()];


		return values;
		
	}

} // --- end ---
