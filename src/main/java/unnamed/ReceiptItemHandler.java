/*
 * Syncs ReceiptItem rows keyed by PosId, ReceiptId and ReceiptItemId, with insertNew set. saveRow
 * returns false when a parent Receipt or Product row is not found in the target; applyRow syncs
 * the item and, when syncRow returns true, copies each of its ReceiptItemIndex rows through
 * DocSynchronizer.receiptItemIndexSync and, on PostgreSQL, updates the ReceiptItemId sequence.
 * insertRow clears the index and DocItemExt rows before the item itself.
 */
package unnamed;

class ReceiptItemHandler extends TableSyncBase {

	ReceiptItemHandler() {
		super(new String[] { "PosId", "ReceiptId", "ReceiptItemId" });
		insertNew = true;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		// Stays true unless a lookup fails; both lookups run and pass false, leaving closing to
		// the finally.
		boolean result = true;
		try {
			String[] receiptKeys = { "ReceiptId", "PosId" }, receiptRefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receiptKeys, receiptRefKeys, posDiscriminator,
						false)) {
					result = false;
				}
			}
			String[] productKeys = { "ProductId" };
			String[] productRefKeys = { "ProductId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Product", currentRow, productKeys, productRefKeys, posDiscriminator,
						false)) {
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
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		// Dependent rows go first with false so the session survives until the ReceiptItem call,
		// the only one that honours toClose.
		deleteRow(targetSession, "receiptItemIndex", currentRow, posDiscriminator, false);
		deleteRow(targetSession, "DocItemExt", currentRow, posDiscriminator, false);
		super.deleteRow(targetSession, "ReceiptItem", currentRow, posDiscriminator, toClose);
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		try {
			if (syncRow(targetSession, sourceSession, "ReceiptItem", currentRow, posDiscriminator,
					DocSynchronizer.syncFlagB, false)) {

				try {
					DataMap paramMap = new DataMap();
					paramMap.put("PosId", currentRow.getValue("posId"));
					paramMap.put("ReceiptId", currentRow.getValue("ReceiptId"));
					paramMap.put("ReceiptItemId", currentRow.getValue("ReceiptItemId"));
					// Index rows are read from targetSession by the item's three key values, then
					// each is copied via the source session.
					RecordCursor rs = SynchronizeRow.readRowList(targetSession, "ReceiptItemIndex", paramMap,
							posDiscriminator, false);
					while (rs.next()) {
						DataRecord dr = rs.getRecord();
						DocSynchronizer.receiptItemIndexSync.copy(sourceSession, dr, posDiscriminator, false);
					}
					rs.close(); // do sprawdzenia zwalnia z close
					// Only PostgreSQL gets the sequence update, and with false, so sourceSession
					// is still closed solely by the finally below.
					if (sourceSession.getDbType() == DbType.POSTGRESQL) {
						loadRows(sourceSession, posDiscriminator, false);
					}
				} catch (RecordException e) {
					throw new PosPremiumException("[PosPremium:ReceiptItem:copy] Jakis blad z odczytem z UdrStruct ", e);
				}
			}
		} finally {
			if (toClose) {
				sourceSession.close();
			}
		}
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession)
			throws PosPremiumException {
		updateSequence(targetSession, "ReceiptItem", "ReceiptItemId", posDiscriminator, closeSession);
	}

}
