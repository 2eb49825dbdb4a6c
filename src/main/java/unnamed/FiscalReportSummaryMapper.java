/*
 * Maps each summary row to a nine-column record: an identifier from PosId and FiscalReportId, the
 * report's own fields, the two summed totals, and the POS name and number from the joined Pos
 * table.
 */
package unnamed;

class FiscalReportSummaryMapper implements QueryOptions
{

	@Override
	public ColumnMap describeColumns(ColumnMap schemaArg) {

		ColumnMap schema = RecordUtils.newColumnMap();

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

		// Pairs the POS id and report id in the order readFiscalReportDaily2 expects, with index 0
		// as the POS id and index 1 as the report id.
		values[0] = FiscalReportDao.getHelper().createIntArrayIdentifier(
				RecordUtils.toInt(row[schemaArg.get("PosId").getIndex()]),
				RecordUtils.toInt(row[schemaArg.get("FiscalReportId").getIndex()]));
		values[1] = row[schemaArg.get("FiscalReportDate").getIndex()];
		values[2] = row[schemaArg.get("FiscalReportNumber").getIndex()];
		values[3] = row[schemaArg.get("ReceiptCount").getIndex()];
		values[4] = row[schemaArg.get("FiscalReportTotalVat").getIndex()];
		values[5] = row[schemaArg.get("LastUpdate").getIndex()];
		values[6] = row[schemaArg.get("TotalBrutto").getIndex()];
		// Name and Number are read under the Pos column names and stored as PosName and PosNumber,
		// with the number converted to int.
		values[7] = row[schemaArg.get("Name").getIndex()];
		values[8] = RecordUtils.toInt(row[schemaArg.get("Number").getIndex()]);

		
		return values;
		
	}

} // --- end ---
