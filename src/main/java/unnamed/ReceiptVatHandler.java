/*
 * Syncs ReceiptVat rows keyed by ReceiptId and PosId, with insertNew off. copy hands the record
 * and close flag straight to syncRecord, insertRow passes the row to deleteRow, and loadRows only
 * closes the session when asked.
 */
package unnamed;

class ReceiptVatHandler extends SimpleTableSync {

	ReceiptVatHandler() {
		super(new String[] { "ReceiptId", "PosId" });
		insertNew = false;
	}

	public void copy(DbConnection3 sourceSession, DataRecord garbage, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {

		syncRecord(sourceSession, "ReceiptVat", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRow(targetSession, "ReceiptVat", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
