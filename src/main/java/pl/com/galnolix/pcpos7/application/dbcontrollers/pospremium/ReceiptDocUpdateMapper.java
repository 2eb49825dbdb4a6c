/*
 * Maps a receipt row to a four-field record: a composite identifier built from posid and
 * ReceiptId, the Type, an IsDocUpdated flag and the OperationDate. The flag depends on an optional
 * cutoff receipt id given at construction, and the identifier factory comes from PremiumRegistry.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class ReceiptDocUpdateMapper implements QueryOptions {
	
	IdentifierFactory keyGenerator;
	/**
	 * The value -1 means no cutoff, which leaves IsDocUpdated at 0 for every row.
	 */
	private int cutoffReceiptId=-1;
	
	ReceiptDocUpdateMapper(int cutoffReceiptId) {
		keyGenerator = PremiumRegistry.getDialect();
		this.cutoffReceiptId = cutoffReceiptId;
	}
	ReceiptDocUpdateMapper() {
		keyGenerator = PremiumRegistry.getDialect();
		cutoffReceiptId=-1;
	}
	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();

		result.put("Receiptid", new ColumnDef(0, ValueType.IDENTIFIER));
		result.put("Type", new ColumnDef(1, ValueType.INTEGER));
		result.put("IsDocUpdated", new ColumnDef(2, ValueType.INTEGER));
		result.put("OperationDate", new ColumnDef(3, ValueType.DATE));
		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[4];

		int posId=RecordUtils.toInt(values[columns.get("posid").getIndex()]);
		int receiptId=RecordUtils.toInt(values[columns.get("ReceiptId").getIndex()]);
		result[0] = keyGenerator.createIntArrayIdentifier(posId, receiptId);
		
		result[1] = values[columns.get("Type").getIndex()];
		result[2] = 0;
		// Receipts below the cutoff count as updated: with a cutoff of 100, receipt 42 gives 1 and
		// receipt 100 gives 0.
		if(cutoffReceiptId>-1 && receiptId < cutoffReceiptId) {
			result[2] = 1;			
		}
		result[3] = values[columns.get("OperationDate").getIndex()];
		return result;
	}
}
