/*
 * Syncs ReceiptPaymentBon rows keyed by PaymentFormId, CurrencyId, ReceiptId, PosId and
 * OrderNumber, with insertNew off. saveRow returns false when the parent ReceiptPayment row is
 * missing from the target; applyRow and insertRow hand the row to syncRow and deleteRow, and
 * loadRows only closes the session.
 */
package unnamed;

class ReceiptPaymentBonHandler extends TableSyncBase {

	ReceiptPaymentBonHandler() {
		super(new String[] { "PaymentFormId", "CurrencyId", "ReceiptId", "PosId", "OrderNumber" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			String[] receiptPaymentKeys = { "ReceiptId", "PosId", "CurrencyId", "PaymentFormId" },
						receiptPaymentRefKeys = { "ReceiptId", "PosId", "CurrencyId", "PaymentFormId" };
			// The parent is looked up by four of the five key columns; OrderNumber is left out, so
			// several bon rows can refer to one ReceiptPayment.
			if (isExistKeysAndNotEmpty(currentRow, receiptPaymentKeys)) {
				if (!existsByKeys(targetSession, "ReceiptPayment", currentRow, receiptPaymentKeys,
						receiptPaymentRefKeys, posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			// Closes after the lookup, which itself passed false, and also when it throws.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptPaymentBon", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptPaymentBon", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
