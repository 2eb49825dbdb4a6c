/*
 * Syncs SessionEvent rows keyed by PosId and EventId, with insertNew set, and looks up a single
 * event by those keys. saveRow returns false when the row's Pos is not found in the target;
 * applyRow syncs the row and then lets loadRows close the source session when toClose is set.
 */
package unnamed;

import java.util.ArrayList;

class SessionEventHandler extends TableSyncBase {

	/**
	 * Same two key names the constructor passes to the base class, held as a shared static array.
	 */
	static String[] keyColumns = { "PosId", "EventId", };

	SessionEventHandler() {
		super(new String[] { "PosId", "EventId" });
		insertNew = true;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			String[] posKeys = { "PosId" }, posRefKeys = { "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, posKeys)) {
				if (!existsByKeys(targetSession, "Pos", currentRow, posKeys, posRefKeys, posDiscriminator, false)) {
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
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "SessionEvent", currentRow, posDiscriminator, DocSynchronizer.syncFlagB,
				false);
		// syncRow was given false, so the close requested by toClose happens here, on
		// sourceSession.
		loadRows(sourceSession, posDiscriminator, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "SessionEvent", currentRow, posDiscriminator, toClose);

	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

	// main table is SessionEvent target
	public DataRecord findSessionEvent(DbConnection3 targetSession, ProductRef2 hostContractor,
			IdentifierFactory posDiscriminator, boolean closeSession) throws DbException, RecordException {

		String sql = "SELECT * FROM SessionEvent WHERE EventId= ? and PosId = ?";

		try {
			// ids comes from hostContractor via posDiscriminator; for ids {7, 42} the query binds
			// EventId = 42 and PosId = 7, matching the placeholder order.
			int[] ids = posDiscriminator.getIntArrayValue(hostContractor);
			ArrayList queryParams = new ArrayList<>();
			queryParams.add(DbConnectionFactory.param(1, ids[1])); // ids contain: posId = ids[0], eventId = ids[1]
			queryParams.add(DbConnectionFactory.param(2, ids[0]));
			// DbException and RecordException propagate unwrapped; the finally still closes the
			// session when closeSession is set.
			return DbConnectionFactory.querySingle(targetSession, sql, queryParams, (QueryOptions) null, false);
		} finally {
			if (closeSession) {
				targetSession.close();
			}
		}
	}

}
