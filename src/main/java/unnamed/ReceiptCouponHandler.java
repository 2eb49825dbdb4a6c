package unnamed;

/**
 * Syncs ReceiptCoupon rows keyed by CouponId, ReceiptId and PosId. insertNew is true here.
 */
class ReceiptCouponHandler extends SimpleTableSync {

	ReceiptCouponHandler() {
		super(new String[] { "CouponId", "ReceiptId", "PosId" });
		insertNew = true;
	}

	public void copy(DbSession sourceSession, DataRecord garbage, ColumnResolver columResolver, boolean toClose)
			throws PosPremiumException {

		// On PostgreSQL the session stays open so loadRows can update the CouponId sequence.
		// loadRows then closes it only if toClose is true.
		if (sourceSession.getDialect() == DbDialect.POSTGRESQL) {
			syncRecord(sourceSession, "ReceiptCoupon", garbage, columResolver, DocSynchronizer.syncFlagB, false);
			loadRows(sourceSession, columResolver, toClose);
		} else {
			syncRecord(sourceSession, "ReceiptCoupon", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);
		}

	}

	@Override
	public void insertRow(DbSession targetSession, DataRecord currentRow, ColumnResolver columResolver, boolean toClose)
			throws PosPremiumException {
		// The matching ReceiptCoupon row is deleted, not inserted.
		deleteRecord(targetSession, "ReceiptCoupon", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbSession targetSession, ColumnResolver posDiscriminator, boolean closeSession)
			throws PosPremiumException {
		updateSequence(targetSession, "ReceiptCoupon", "CouponId", posDiscriminator, closeSession);
	}

}
