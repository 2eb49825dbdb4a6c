/*
 * Syncs ReceiptCurrency rows keyed by CurrencyId, ReceiptId and PosId and cascades to the payment
 * rows under each one. saveRow returns false when a parent Receipt or Currency row is not found in
 * the target; applyRow syncs the row and, when syncRow returns true, re-applies each matching
 * ReceiptPayment and ReceiptPaymentBon row through the shared DocSynchronizer handlers. insertRow
 * handles those child rows before the currency row.
 */
package unnamed;

class ReceiptCurrencyHandler extends TableSyncBase {

	ReceiptCurrencyHandler() {
		super(new String[] { "CurrencyId", "ReceiptId", "PosId" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		// Each failed lookup only clears this flag, so both checks still run after the first one
		// fails.
		boolean result = true;
		try {
			String[] receiptKeys = { "ReceiptId", "PosId" }, receiptRefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receiptKeys, receiptRefKeys, posDiscriminator,
						false)) {
					result = false;
				}
			}
			String[] currencyKeys = { "CurrencyId" };
			String[] currencyRefKeys = { "CurrencyId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Currency", currentRow, currencyKeys, currencyRefKeys, posDiscriminator,
						false)) {
					result = false;
				}
			}
		} finally {
			// Lookups pass false, so the session is closed only here, after both checks, and also
			// if one throws.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		try {
			// false keeps both sessions open for the child reads below; the outer finally closes
			// only sourceSession.
			if (syncRow(targetSession, sourceSession, "ReceiptCurrency", currentRow, posDiscriminator,
					DocSynchronizer.syncFlagB, false)) {
				// reaceiptCurrencyParams
				try {
					// Filtering on this row's PosId, ReceiptId and CurrencyId restricts the reads
					// to payments under this currency line.
					DataMap paramMap = new DataMap();
					paramMap.put("PosId", currentRow.getValue("posId"));
					paramMap.put("ReceiptId", currentRow.getValue("ReceiptId"));
					paramMap.put("CurrencyId", currentRow.getValue("CurrencyId"));

					RecordCursor rs = SynchronizeRow.readRowList(targetSession, "ReceiptPayment", paramMap,
							posDiscriminator, false);

					while (rs.next()) {
						DataRecord dr = rs.getRecord();
						// Each child is applied with false so neither session closes inside the
						// loop.
						DocSynchronizer.receiptPaymentSync.applyRow(targetSession, sourceSession, dr,
								posDiscriminator, false);
					}
					rs.close(); // do sprawdzenia zwalniania z close

					rs = SynchronizeRow.readRowList(targetSession, "ReceiptPaymentBon", paramMap, posDiscriminator,
							false);
					while (rs.next()) {
						DataRecord dr = rs.getRecord();
						DocSynchronizer.receiptPaymentBonSync.applyRow(targetSession, sourceSession, dr,
								posDiscriminator, false);
					}
					rs.close(); // do sprawdzenia zwalniania z close

					loadRows(targetSession, posDiscriminator, false);
				} catch (RecordException e) {
					// A RecordException from the cursors is wrapped so callers only deal with
					// PosPremiumException.
					throw new PosPremiumException("[PosPremium:ReceiptCurrency:copy] Jakis blad z odczytem z UdrStruct ", e);
				}
			}
		} finally {
			if (toClose) {
				sourceSession.close();
			}
		}
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		// ReceiptPaymentBon rows, then ReceiptPayment rows, are handled before the currency row;
		// only the last call honours toClose, keeping the session open until then.
		DocSynchronizer.receiptPaymentBonSync.insertRow(targetSession, currentRow, posDiscriminator, false);
		DocSynchronizer.receiptPaymentSync.insertRow(targetSession, currentRow, posDiscriminator, false);
		super.deleteRow(targetSession, "ReceiptCurrency", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
