/*
 * Syncs ReceiptDescription rows keyed on the four column names given to the constructor, with
 * insertNew off. copy always syncs with closing deferred and then calls loadRows, which only
 * closes the session when toClose is set; insertRow passes the row to deleteRow.
 */
package unnamed;

class ReceiptDescriptionHandler extends SimpleTableSync {

	ReceiptDescriptionHandler() {
		super(new String[] { "ReciptId", "PosId", "DescType", "Ordinal" });
		insertNew = false;
	}

	public void copy(DbConnection3 sourceSession, DataRecord garbage, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {

		syncRecord(sourceSession, "ReceiptDescription", garbage, columResolver, DocSynchronizer.syncFlagB,
				false);
		loadRows(sourceSession, columResolver, toClose);

	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRow(targetSession, "ReceiptDescription", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
