/*
 * Syncs ReceiptPayment rows keyed by PaymentFormId, CurrencyId, ReceiptId and PosId, with
 * insertNew off. saveRow returns false when the parent ReceiptCurrency or PaymentForm row is not
 * found in the target; applyRow and insertRow hand the row to syncRow and deleteRow, and loadRows
 * only closes the session.
 */
package unnamed;

class ReceiptPaymentHandler extends TableSyncBase {

	ReceiptPaymentHandler() {
		super(new String[] { "PaymentFormId", "CurrencyId", "ReceiptId", "PosId" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			// The parent currency line is matched on ReceiptId, PosId and CurrencyId, the payment
			// key minus PaymentFormId.
			String[] receiptCurrencyKeys = { "ReceiptId", "PosId", "CurrencyId" },
						receiptCurrencyRefKeys = { "ReceiptId", "PosId", "CurrencyId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptCurrencyKeys)) {
				if (!existsByKeys(targetSession, "ReceiptCurrency", currentRow, receiptCurrencyKeys,
						receiptCurrencyRefKeys, posDiscriminator, false)) {
					result = false;
				}
			}
			// PaymentFormId alone identifies the PaymentForm row in the target.
			String[] paymentFormKeys = { "PaymentFormId" };
			String[] paymentFormRefKeys = { "PaymentFormId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptCurrencyKeys)) {
				if (!existsByKeys(targetSession, "PaymentForm", currentRow, paymentFormKeys, paymentFormRefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			// Both lookups pass false, so the session is closed once, here.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptPayment", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptPayment", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
