/*
 * Syncs ReceiptItemIndex rows keyed by PosId, ReceiptId, ReceiptItemId, Type and Ordinal, with
 * insertNew off. copy hands the record and the close flag straight to syncRecord, insertRow passes
 * the row to deleteRow, and loadRows only closes the session when asked.
 */
package unnamed;

class ReceiptItemIndexHandler extends SimpleTableSync {

	ReceiptItemIndexHandler() {
		super(new String[] { "PosId", "ReceiptId", "ReceiptItemId", "Type", "Ordinal" });
		insertNew = false;
	}

	public void copy(DbConnection3 sourceSession, DataRecord garbage, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {

		syncRecord(sourceSession, "ReceiptItemIndex", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);

	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRow(targetSession, "ReceiptItemIndex", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
