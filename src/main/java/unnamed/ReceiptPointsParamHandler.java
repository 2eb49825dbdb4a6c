package unnamed;

/**
 * Syncs ReceiptPointsParam rows keyed by ReceiptId, PosId, RuleId and ReceiptPointsOrdinal.
 */
class ReceiptPointsParamHandler extends TableSyncBase {

	ReceiptPointsParamHandler() {
		super(new String[] { "ReceiptId", "PosId", "RuleId", "ReceiptPointsOrdinal" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbSession targetSession, DataRecord currentRow, ColumnResolver posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			// The parent ReceiptPoints lookup takes ReceiptId, PosId, RuleId and Ordinal from this
			// row. It is skipped unless all four are present and non-empty.
			String[] receiptPointsKeys = { "ReceiptId", "PosId", "RuleId", "Ordinal" },
						receiptPointsRefKeys = { "ReceiptId", "PosId", "RuleId", "Ordinal" };
			if (isExistKeysAndNotEmpty(currentRow, receiptPointsKeys)) {
				if (!existsByKeys(targetSession, "ReceiptPoints", currentRow, receiptPointsKeys,
						receiptPointsRefKeys, posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbSession targetSession, DbSession sourceSession, DataRecord currentRow,
			ColumnResolver posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptPointsParam", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbSession targetSession, DataRecord currentRow, ColumnResolver posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRecord(targetSession, "ReceiptPointsParam", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbSession targetSession, ColumnResolver posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
