/*
 * Syncs ReceiptCoupon rows keyed by CouponId, ReceiptId and PosId, with insertNew set. copy runs
 * syncRecord and, only when the session is PostgreSQL, then updates the CouponId sequence through
 * loadRows; on other databases syncRecord receives toClose itself. insertRow passes the row to
 * deleteRow.
 */
package unnamed;

class ReceiptCouponHandler extends SimpleTableSync {

	ReceiptCouponHandler() {
		super(new String[] { "CouponId", "ReceiptId", "PosId" });
		insertNew = true;
	}

	public void copy(DbConnection3 sourceSession, DataRecord garbage, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {

		if (sourceSession.getDbType() == DbType.POSTGRESQL) {
			// false keeps the session open for the sequence update; loadRows then closes it if
			// toClose is set.
			syncRecord(sourceSession, "ReceiptCoupon", garbage, columResolver, DocSynchronizer.syncFlagB, false);
			loadRows(sourceSession, columResolver, toClose);
		} else {
			syncRecord(sourceSession, "ReceiptCoupon", garbage, columResolver, DocSynchronizer.syncFlagB, toClose);
		}

	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory columResolver, boolean toClose)
			throws PosPremiumException {
		deleteRow(targetSession, "ReceiptCoupon", currentRow, columResolver, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession)
			throws PosPremiumException {
		updateSequence(targetSession, "ReceiptCoupon", "CouponId", posDiscriminator, closeSession);
	}

}
