/*
 * Syncs Receiptbill rows keyed by BillId, ReceiptId and PosId, with insertNew set. copy pushes one
 * record through the base class's syncRecord and, on PostgreSQL only, follows with loadRows, which
 * updates the BillId sequence; insertRow passes the row to deleteRow on the same table.
 */
package unnamed;

class ReceiptBillHandler extends SimpleTableSync {

	ReceiptBillHandler() {
		super(new String[] { "BillId", "ReceiptId", "PosId" });
		insertNew = true;
	}

	public void copy(DbConnection3 sourceSession, DataRecord garbage, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {

		if (sourceSession.getDbType() == DbType.POSTGRESQL) {
			// Closing is deferred with false so the session is still open for the sequence update,
			// which then honours toClose.
			syncRecord(sourceSession, "Receiptbill", garbage, columResolver, DocSynchronizer.syncFlagB, false);
			loadRows(sourceSession, columResolver, toClose);
		} else {
			syncRecord(sourceSession, "Receiptbill", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);
		}

	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRow(targetSession, "Receiptbill", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession)
			throws PosPremiumException {
		updateSequence(targetSession, "Receiptbill", "BillId", posDiscriminator, closeSession);
	}

}
