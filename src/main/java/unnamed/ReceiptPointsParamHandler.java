/*
 * Syncs ReceiptPointsParam rows keyed by ReceiptId, PosId, RuleId and ReceiptPointsOrdinal, with
 * insertNew off. saveRow returns false when the parent ReceiptPoints row is not found in the
 * target; applyRow and insertRow hand the row to syncRow and deleteRow, and loadRows only closes
 * the session.
 */
package unnamed;

class ReceiptPointsParamHandler extends TableSyncBase {

	ReceiptPointsParamHandler() {
		super(new String[] { "ReceiptId", "PosId", "RuleId", "ReceiptPointsOrdinal" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			// The parent ReceiptPoints lookup takes ReceiptId, PosId, RuleId and ReceiptPointsOrdinal from this
			// row. It is skipped unless all four are present and non-empty.
			String[] receiptPointsKeys = { "ReceiptId", "PosId", "RuleId", "ReceiptPointsOrdinal" },
						receiptPointsRefKeys = { "ReceiptId", "PosId", "RuleId", "Ordinal" };
			if (isExistKeysAndNotEmpty(currentRow, receiptPointsKeys)) {
				// The reference keys name the parent's columns, so this row's ReceiptPointsOrdinal
				// is compared with the Ordinal column of ReceiptPoints.
				if (!existsByKeys(targetSession, "ReceiptPoints", currentRow, receiptPointsKeys,
						receiptPointsRefKeys, posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			// The lookup passed false; closing happens here only, even if it throws.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptPointsParam", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptPointsParam", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
