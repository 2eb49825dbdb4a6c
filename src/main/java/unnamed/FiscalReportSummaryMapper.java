package unnamed;

/**
 * Output slots 0–8 follow the schema indexes. Changing an index here requires the same change in
 * mapRow.
 */
class FiscalReportSummaryMapper implements QueryOptions
{

	@Override
	public ColumnMap describeColumns(ColumnMap schemaArg) {

		ColumnMap schema = RecordUtils.newSchema();

		schema.put("FiscalReportId", new ColumnDef(0, ValueType.IDENTIFIER));
		schema.put("FiscalReportDate", new ColumnDef(1, ValueType.DATE));
		schema.put("FiscalReportNumber", new ColumnDef(2, ValueType.INTEGER));
		schema.put("ReceiptCount", new ColumnDef(3, ValueType.INTEGER));
		schema.put("FiscalReportTotalVat", new ColumnDef(4, ValueType.BIGDECIMAL));
		schema.put("LastUpdate", new ColumnDef(5, ValueType.DATE));
		schema.put("TotalBrutto", new ColumnDef(6, ValueType.BIGDECIMAL));
		schema.put("PosName", new ColumnDef(7, ValueType.STRING));
		schema.put("PosNumber", new ColumnDef(8, ValueType.INTEGER));


		return schema;
	}
	
	@Override
	public Object[] mapRow( ColumnMap schemaArg, Object[] row) {
		
		Object[] values = new Object[9];

		values[0] = FiscalReportDao.getHelper().productRef(
				RecordUtils.toInt(row[schemaArg.column("PosId").index()]),
				RecordUtils.toInt(row[schemaArg.column("FiscalReportId").index()]));
		values[1] = row[schemaArg.column("FiscalReportDate").index()];
		values[2] = row[schemaArg.column("FiscalReportNumber").index()];
		values[3] = row[schemaArg.column("ReceiptCount").index()];
		// May be null for a report that has no VAT rows.
		values[4] = row[schemaArg.column("FiscalReportTotalVat").index()];
		values[5] = row[schemaArg.column("LastUpdate").index()];
		values[6] = row[schemaArg.column("TotalBrutto").index()];
		// Pos.Name and Pos.Number are read by their unaliased names and published as PosName and
		// PosNumber.
		values[7] = row[schemaArg.column("Name").index()];
		values[8] = RecordUtils.toInteger(row[schemaArg.column("Number").index()]);

		
		return values;
		
	}

} // --- end ---
