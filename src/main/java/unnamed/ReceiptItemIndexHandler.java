package unnamed;

/**
 * Syncs ReceiptItemIndex rows keyed by PosId, ReceiptId, ReceiptItemId, Type and Ordinal. No
 * sequence is updated.
 */
class ReceiptItemIndexHandler extends SimpleTableSync {

	ReceiptItemIndexHandler() {
		super(new String[] { "PosId", "ReceiptId", "ReceiptItemId", "Type", "Ordinal" });
		insertNew = false;
	}

	public void copy(DbSession sourceSession, DataRecord garbage, ColumnResolver columResolver, boolean toClose)
			throws PosPremiumException {

		// toClose goes straight to syncRecord, and nothing runs after it.
		syncRecord(sourceSession, "ReceiptItemIndex", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);

	}

	@Override
	public void insertRow(DbSession targetSession, DataRecord currentRow, ColumnResolver columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRecord(targetSession, "ReceiptItemIndex", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbSession targetSession, ColumnResolver posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
