/*
 * Reads and writes rows of the PaymentForm table through static methods that build SQL strings and
 * bind positional or named parameters. Writes from internal records go through writePaymentForm,
 * where the CurrencyWriteMode chooses between auto-id inserts, inserts with an explicit id,
 * existence-checked upserts and timestamp-guarded regeneration. Writes from external exchange data
 * go through writeExternalPaymentForm, which matches rows by ExternalId or by type and name inside
 * one transaction. Removing a form keeps the PaymentForm row and sets IsActive to 0. The
 * identifier mapper is either passed per call or held in the static field set by setIdMapper.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;

public class PaymentFormDao {
	/**
	 * Shared by every caller of the class. writeExternalPaymentForm and readPaymentFormsByReceipt
	 * read it, so setIdMapper must run before either of them.
	 */
	private static IdentifierFactory idMapper = null;

	static IdentifierFactory getIdMapper() {
		return idMapper;
	}

	public static void setIdMapper(IdentifierFactory mapper) {
		idMapper = mapper;
	}

	private static String selectAllSql() {
		return "SELECT * FROM PaymentForm";
	}

	private static String selectByIdSql() {
		return selectAllSql() + " WHERE PaymentFormId=?";
	}

	private static String selectByReceiptSql() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT PaymentForm.* FROM ReceiptPayment join PaymentForm ON ( ReceiptPayment.PaymentFormId=PaymentForm.PaymentFormId) ");
		q.append(" WHERE ReceiptPayment.PosId = :PosId AND ReceiptPayment.ReceiptId  = :ReceiptId ");
		return q.toString();
	}

	private static String selectAllPaymentFormsSql() {
		return selectAllSql();
	}

	/**
	 * Leaves the VALUES list open after six placeholders (seven with the card column). Callers
	 * append the Creation and LastUpdate values and the closing parenthesis.
	 */
	private static String insertColumnsSql(boolean addCardService) {
		StringBuilder q = new StringBuilder();
		q.append("INSERT INTO PaymentForm(IsActive,Name,IsChangeAllowed,Type,ExternalId,IsAuthorization ");
		if (addCardService)
			q.append(",CardPaymentService");
		q.append(",Creation,LastUpdate) VALUES(?,?,?,?,?,?");
		if (addCardService)
			q.append(",?");
		return q.toString();
	}

	private static String insertWithCurrentDateSql(boolean addCardService) {
		return insertColumnsSql(addCardService) + ",getdate(),getdate())";
	}

	/**
	 * Creation comes from a bound parameter, while LastUpdate comes from the server clock.
	 */
	private static String insertWithParamDateSql(boolean addCardService) {
		return new StringBuilder().append(
				insertColumnsSql(addCardService)).append(",?,getDate())")
				.toString();
	}

	/**
	 * Also left open. The seven placeholders cover the six base columns plus Creation, and an
	 * eighth is appended for the card column; the caller then adds LastUpdate and PaymentFormId.
	 * Example without card service and with withDate false: VALUES(?,?,?,?,?,?,?,getDate(),?)
	 * binds Creation at 7 and the id at 8.
	 */
	private static String insertWithIdSql(boolean addCardService) {
		StringBuilder q = new StringBuilder();
		q.append("INSERT INTO PaymentForm(IsActive,Name,IsChangeAllowed,Type,ExternalId,IsAuthorization,  ");
		if (addCardService)
			q.append("CardPaymentService,");
		q.append("Creation,LastUpdate,PaymentFormId) VALUES(?,?,?,?,?,?,?");
		if (addCardService)
			q.append(",?");
		return q.toString();
	}

	/**
	 * withDate binds LastUpdate as a parameter instead of taking getDate(), which adds one more
	 * position before the id.
	 */
	private static String insertWithIdAndDateSql(boolean withDate,
			boolean addCardService) {
		return withDate ? insertWithIdSql(addCardService) + ",?,?)"
				: insertWithIdSql(addCardService) + ",getDate(),?)";
	}

	/**
	 * Ends after the base SET list so callers can add the date columns and the WHERE clause. Its
	 * parameter order matches buildParams.
	 */
	private static String updateColumnsSql(boolean addCardService) {
		StringBuilder q = new StringBuilder();
		q.append("UPDATE PaymentForm SET  IsActive=?,Name=?,IsChangeAllowed=?,Type=?, ");
		q.append("ExternalId=?, ");
		q.append("IsAuthorization =? ");
		if (addCardService)
			q.append(",CardPaymentService = ? ");
		return q.toString();
	}

	private static String updateWithTimestampSql(boolean addCardService) {
		return new StringBuilder().append(
				updateColumnsSql(addCardService)).append(
				",LastUpdate=getdate() WHERE PaymentFormId=?").toString();
	}

	private static String updateWithCreationSql(boolean withDate,
			boolean addCardService) {
		return withDate ? new StringBuilder().append(
				updateColumnsSql(addCardService)).append(
				",Creation=?,LastUpdate=? WHERE PaymentFormId=?").toString()
				: new StringBuilder().append(
						updateColumnsSql(addCardService)).append(
						",Creation=?,LastUpdate=getDate() WHERE PaymentFormId=?")
						.toString();
	}

	/**
	 * The row stays, and LastUpdate moves to now so the since-queries pick up the change.
	 */
	private static String deactivateByIdSql() {
		return "UPDATE PaymentForm SET  IsActive=0, LastUpdate=getDate() WHERE PaymentFormId=?";
	}

	private static String selectLastUpdateSql() {
		return "Select LastUpdate from PaymentForm  WHERE PaymentFormId=?";
	}

	/**
	 * Returns a built record holding only the id and IsDeleted true, rather than re-reading the
	 * row.
	 */
	public static DataRecord deactivatePaymentForm(IdentifierFactory idMapper3, ProductRef2 pf,
			DbConnection3 connection2, boolean closeConnection)
			throws DbException {

		DbConnectionFactory.execute(connection2,
				deactivateByIdSql(),
				DbConnectionFactory.idParams(pf, idMapper3), "",
				closeConnection);
		DataMap r = new DataMap();
		r.put("PaymentFormId", pf);
		r.put("IsDeleted", true);
		return r;
	}

	public static DataRecord readPaymentFormById(IdentifierFactory idMapper3, ProductRef2 pf,
			DbConnection3 connection2) throws DbException {

		return DbConnectionFactory.querySingle(
				connection2,
				selectByIdSql(),
				DbConnectionFactory.idParams(pf, idMapper3),
				new PaymentFormRecordMapper(idMapper3), "blad ProductReadById",
				true);
	}

	public static RecordCursor readPaymentFormsByReceipt(
			IdentifierFactory idMapper3, ProductRef2 pos,
			DbConnection3 connection2) throws DbException, RecordException {
		ArrayList params = new ArrayList();
		// The receipt reference is split by the static idMapper into two ints: index 0 is bound as
		// PosId and index 1 as ReceiptId.
		int[] dbIds = idMapper.getIntArrayValue(pos);
		params.add(NamedQueryParams.param("PosId", dbIds[0]));
		params.add(NamedQueryParams.param("ReceiptId", dbIds[1]));
		return NamedQueryParams.query(connection2,
				selectByReceiptSql(), params,
				new PaymentFormRecordMapper(idMapper3), true);
	}

	public static DataRecord readPaymentFormByExtId(
			IdentifierFactory idMapper3, String extId,
			DbConnection3 connection2) throws DbException {
		// Only active rows can match the external id.
		String sql = "select * from PaymentForm where ExternalId=:dExternalId and IsActive=1";

		ArrayList params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("dExternalId", extId));

		return NamedQueryParams.querySingle(connection2, sql,
				params, new PaymentFormRecordMapper(idMapper3),
				"[paymentFormReadByExtId]", true);
	}

	public static RecordCursor readAllPaymentForms(IdentifierFactory idMapper3,
			DbConnection3 connection2, boolean closeConnection)
			throws DbException {
		try {
			ArrayList params = new ArrayList();

			// There is no filter, so inactive forms are returned too; findIdByTypeAndName depends
			// on this and checks IsDeleted itself.
			return DbConnectionFactory.query(connection2,
					selectAllPaymentFormsSql(), params,
					new PaymentFormRecordMapper(idMapper3), false);
		} finally {
			if (closeConnection)
				connection2.close();
		}
	}

	/**
	 * Binds positions 1 to 6 (7 with card service) in the column order of the insert and update
	 * builders. IsActive is the inverse of IsDeleted and defaults to 1, and ExternalId and
	 * IsAuthorization fall back to an empty string when absent. Example: IsDeleted true and no
	 * ExternalId give 0 at position 1 and an empty string at 5.
	 */
	private static ArrayList<QueryParam2> buildParams(
			DataRecord rec, boolean hasCardService) {
		ArrayList params = new ArrayList();
		params.add(DbConnectionFactory.param(
				1,
				(rec.hasValue("IsDeleted")) ? ((rec.getBoolean("IsDeleted")) ? 0
						: 1) : 1));
		params.add(DbConnectionFactory.param(2,
				rec.getString("Name")));
		params.add(DbConnectionFactory.param(3,
				rec.getBoolean("IsChangeAllowed") ? 1 : 0));
		params.add(DbConnectionFactory.param(4,
				rec.getInteger("Type")));
		if (rec.hasValue("ExternalId"))
			params.add(DbConnectionFactory.param(5,
					rec.getString("ExternalId")));
		else
			params.add(DbConnectionFactory.param(5, ""));
		if (rec.hasValue("IsAuthorization"))
			params.add(DbConnectionFactory.param(6,
					rec.getBoolean("IsAuthorization") ? 1
							: 0));
		else
			params.add(DbConnectionFactory.param(6, ""));
		if (hasCardService) {
			params.add(DbConnectionFactory.param(7,
					rec.getString("PaymentServiceName")));
		}
		return params;
	}

	/**
	 * Binds eight positions in the order used by insertByExtIdSql and updateByExtIdSql: IsActive,
	 * Name, IsChangeAllowed, Type, the externalId argument in the CardPaymentService slot,
	 * IsAuthorization, Ordinal, and the PaymentFormExtId value as ExternalId.
	 */
	private static ArrayList<QueryParam2> buildExchangeParams(
			DataRecord dataRecord, String externalId)
			throws RecordException {
		int isDelParam = 1;
		if (dataRecord.hasValue("IsDeleted")) {
			boolean isDeleted = dataRecord.getBoolean("IsDeleted")
					.booleanValue();
			isDelParam = isDeleted ? 0 : 1;
		}
		ArrayList params = new ArrayList();
		params.add(DbConnectionFactory.param(1, isDelParam));
		params.add(DbConnectionFactory.param(2, dataRecord
				.getString("Name")));

		params.add(DbConnectionFactory.param(
				3,
				dataRecord.getBoolean("IsChangeAllowed")
						.booleanValue() ? 1 : 0));

		params.add(DbConnectionFactory.param(4, dataRecord
				.getInteger("Type")));

		params.add(DbConnectionFactory.param(5, externalId));

		boolean isAuthorization = false;
		int isAuthory = 0;

		if (dataRecord.hasValue("IsAuthorization")) {
			isAuthorization = dataRecord
					.getBoolean("IsAuthorization").booleanValue();
			isAuthory = isAuthorization ? 1 : 0;
		}
		params.add(DbConnectionFactory.param(6, isAuthory));

		// Ordinal comes from the nested record's kolejnosc field. -1 is bound when either the
		// nested record or that field is missing.
		if (dataRecord.hasField("FORMAPLATNPOS7")) {
			DataRecord tmpRec = dataRecord
					.getRecord("FORMAPLATNPOS7");
			if (tmpRec.hasField("kolejnosc"))
				params.add(DbConnectionFactory.param(7, RecordUtils
						.toInt(tmpRec.getValue("kolejnosc"))));
			else
				params.add(DbConnectionFactory.param(7, -1));
		} else {
			params.add(DbConnectionFactory.param(7, -1));
		}

		params.add(DbConnectionFactory.param(8, dataRecord.getString("PaymentFormExtId")));
		return params;
	}

	public static DataRecord writePaymentForm(
			IdentifierFactory idMapper3, DataRecord rec,
			DbConnection3 connection2, String hint,
			CurrencyWriteMode writeMode, boolean allowIdIdentityInsert,
			boolean closeConnection) throws DbException {
		ArrayList params = new ArrayList();
		try {
			// Card service is bound only when the record has a non-null PaymentServiceName. This
			// flag shifts every later parameter position up by one.
			boolean hasCardService = false;
			if (rec.hasValue("PaymentServiceName")) {
				if (rec.getString("PaymentServiceName") != null) {
					hasCardService = true;
				}
			}
			ProductRef2 pf = rec.getRef("PaymentFormId");
			int newId = -1;
			// A null id means a new row. The database assigns the id, which execute returns and
			// which is merged back into the returned record.
			if (pf.isNull()) {
				String sql = null;
				params = buildParams(rec, hasCardService);
				if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION)
						|| (writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK)) {
					// The synchronization modes keep the source Creation date at position 7 or 8,
					// while NORMAL stamps both dates from the server clock.
					params.add(DbConnectionFactory.param(hasCardService ? 8
							: 7, rec.getDate("Creation")));

					sql = insertWithParamDateSql(hasCardService);

					newId = DbConnectionFactory.execute(
							connection2, sql, params, hint,
							closeConnection);
				} else if (writeMode == CurrencyWriteMode.NORMAL) {
					sql = insertWithCurrentDateSql(hasCardService);

					newId = DbConnectionFactory.execute(
							connection2, sql, params, hint,
							closeConnection);
				}
				DataMap updateRec = new DataMap();
				updateRec.put("PaymentFormId", idMapper3.createIntIdentifier(newId));

				rec = RecordUtils.merge(rec, updateRec);
				return rec;
			}
			boolean updateWithDate = false;
			int paramCnt = 0;
			String sql;
			// SYNCHRONIZATION with an id inserts the row under that id, taking Creation from the
			// record and LastUpdate from the server. Example without card service: Creation is at
			// 7 and the id at 8.
			if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
				params = buildParams(rec, hasCardService);
				paramCnt = hasCardService ? 8
						: 7;
				params.add(DbConnectionFactory.param(paramCnt, rec
						.getDate("Creation")));
				params.add(DbConnectionFactory.param(
						paramCnt + 1,
						idMapper3.toInt(rec
								.getRef("PaymentFormId"))));

				updateWithDate = false;

				sql = insertWithIdAndDateSql(updateWithDate,
						hasCardService);
				// IDENTITY_INSERT ON lets SQL Server accept an explicit PaymentFormId value in an
				// identity column.
				if (allowIdIdentityInsert)
					sql = new StringBuilder().append(
							" SET IDENTITY_INSERT paymentform ON; ")
							.append(sql).toString();
				int insertedId = DbConnectionFactory.execute(connection2, sql,
						params, "", closeConnection);
				DataMap updateRec = new DataMap();
				updateRec.put("PaymentFormId", idMapper3.createIntIdentifier(insertedId));

				rec = RecordUtils.merge(rec, updateRec);
				return rec;
			}
			// These modes look up the stored LastUpdate first. Any DbException from that lookup is
			// taken as the row being absent, so the row is then inserted under its own id instead
			// of updated.
			if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK)
					|| (writeMode == CurrencyWriteMode.REGENERATEDATABASE)) {
				DataRecord createRec = null;
				boolean exists = true;
				paramCnt = 1;
				try {
					createRec = DbConnectionFactory.querySingle(
							connection2, selectLastUpdateSql(),
							DbConnectionFactory.idParams(
									rec.getRef("PaymentFormId"),
									idMapper3),
							new LastUpdateMapper3(), "", false);
					// REGENERATEDATABASE leaves the row alone when the stored LastUpdate is later
					// than the incoming one. It returns the record unchanged and closes the
					// connection here, because no execute call runs on this path.
					if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
						if (createRec.getDate("LastUpdate").after(
								rec.getDate("LastUpdate"))) {
							if (closeConnection)
								connection2.close();
							return rec;
						}
					}
				} catch (DbException dbe) {
					exists = false;
				}

				updateWithDate = false;
				// Only REGENERATEDATABASE writes the record's own LastUpdate;
				// SYNCHRONIZATION_WITH_CHECK lets the server stamp it.
				if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
					updateWithDate = true;
				}
				params = buildParams(rec, hasCardService);
				paramCnt = hasCardService ? 8
						: 7;
				params.add(DbConnectionFactory.param(paramCnt, rec
						.getDate("Creation")));
				// Positions follow the SQL. Creation is at 7, then LastUpdate at 8 and the id at 9
				// when dates are written, or the id at 8 when they are not; each position is one
				// higher with card service.
				if (updateWithDate) {
					params.add(DbConnectionFactory.param(
							paramCnt + 1, rec
									.getDate("LastUpdate")));
					params.add(DbConnectionFactory.param(
							paramCnt + 2,
							idMapper3.toInt(rec
									.getRef("PaymentFormId"))));
				} else {
					params.add(DbConnectionFactory.param(
							paramCnt + 1,
							idMapper3.toInt(rec
									.getRef("PaymentFormId"))));
				}
				if (!exists) {
					sql = insertWithIdAndDateSql(updateWithDate,
							hasCardService);
					if (allowIdIdentityInsert)
						sql = new StringBuilder().append(
								" SET IDENTITY_INSERT paymentform ON; ")
								.append(sql).toString();
					DbConnectionFactory.execute(connection2, sql,
							params, "", closeConnection);
					return rec;
				}
				// For an existing row, Creation and the other columns are overwritten, and the id
				// is bound in the WHERE clause.
				sql = updateWithCreationSql(updateWithDate,
						hasCardService);
				if (allowIdIdentityInsert)
					sql = new StringBuilder().append(
							" SET IDENTITY_INSERT paymentform ON; ")
							.append(sql).toString();
				DbConnectionFactory.execute(connection2, sql, params,
						"", closeConnection);
				return rec;
			}
			// A NORMAL update keeps Creation and sets LastUpdate to the server time.
			if (writeMode == CurrencyWriteMode.NORMAL) {
				params = buildParams(rec, hasCardService);
				params.add(DbConnectionFactory.param(
						hasCardService ? 8 : 7,
						idMapper3.toInt(rec.getRef("PaymentFormId"))));

				sql = updateWithTimestampSql(hasCardService);

				DbConnectionFactory.execute(connection2, sql, params,
						"", closeConnection);
			}
			return rec;
		} catch (RecordException rex) {
			throw new DbException(
					"Błąd w funkcji TDbLibPaymentForm.PaymentFormWrite "
							+ rex.getMessage(), rex);
		} catch (DbException dex) {
			throw new DbException(
					"Błąd w funkcji TDbLibPaymentForm.PaymentFormWrite "
							+ dex.getMessage(), dex);
		}

	}

	/**
	 * Returns the forms changed at or after lastUpdate, oldest change first.
	 */
	public static RecordCursor readPaymentFormsSince(
			IdentifierFactory idMapper3, DbConnection3 connection2,
			boolean onlyActive, DatePeriod lastUpdate, ProductRef2 posId,
			boolean closeConnection) throws DbException {
		try {
			int posId3 = 0;
			try {
				// A pos id that cannot be converted becomes -1, which drops the PosPaymentForm
				// join from the query.
				posId3 = idMapper3.toInt(posId);
			} catch (Exception ex) {
				posId3 = -1;

			}
			String sql = selectSinceSql(onlyActive, posId3);
			ArrayList params = buildSinceParams(lastUpdate);

			return DbConnectionFactory.query(connection2,
					sql, params, new PaymentFormRecordMapper(
							idMapper3), false);
		} catch (DbException ex) {
			throw new DbException(ex.getMessage(), ex);
		} finally {
			if (closeConnection) {
				connection2.close();
			}
		}
	}

	private static String selectSinceSql(boolean onlyActive, int posId) {
		StringBuilder q = new StringBuilder();
		q.append("SELECT pf.* ");
		if (posId != -1)
			q.append(", ppf.PosId AS ppfPosId, ppf.PaymentFormId AS ppfPaymentFormId, ppf.IsActive AS ppfIsActive ");
		q.append(" FROM PaymentForm pf ");
		if (posId != -1) {
			// The LEFT OUTER JOIN keeps every form, and forms with no link for this pos get null
			// ppf columns. Example: pos 5 adds AND ppf.PosId = 5 to the join condition, not to
			// WHERE.
			q.append(" LEFT OUTER JOIN PosPaymentForm ppf ON pf.PaymentFormId = ppf.PaymentFormId AND ppf.PosId = "
					+ posId);
		}
		q.append(" WHERE pf.LASTUPDATE>=? ");
		if (onlyActive) {
			q.append(" AND pf.IsActive=1 ");
		}
		q.append(" ORDER BY pf.LASTUPDATE");
		return q.toString();
	}

	private static ArrayList<QueryParam2> buildSinceParams(
			DatePeriod lastUpdate) {
		ArrayList params = new ArrayList();
		params.add(DbConnectionFactory.param(1,
				lastUpdate));
		return params;
	}

	private static String countSinceSql() {
		return "Select Count(*) as Ile From PaymentForm Where LastUpdate>=?";
	}

	public static int countSinceLastUpdate(DbConnection3 connection,
			DatePeriod lastUpdate) throws DbException {
		// The description is read before the query so it can label the error message.
		String stmpConn = connection.getDescription();
		try {
			String sql = countSinceSql();
			ArrayList params = DbConnectionFactory
					.dateParams(lastUpdate);

			// The mapping exposes the Ile column as the Count field read below.
			DataRecord dataRecord = DbConnectionFactory.querySingle(
					connection,
					sql,
					params,
					DbConnectionFactory.columnMapping("Count",
							"Ile"), "", true);

			return dataRecord.getInteger("Count");
		} catch (RecordException e) {
			// Both failure types produce the same message, prefixed with the connection
			// description.
			throw new DbException(
					"[TDbLibPaymentForm:paymentFormCountSinceLastUpdate]"
							+ stmpConn
							+ "Wystąpił błąd przy odczycie ilości form płatności w bazie");
		} catch (DbException e) {
			throw new DbException(
					"[TDbLibPaymentForm:paymentFormCountSinceLastUpdate]"
							+ stmpConn
							+ "Wystąpił błąd przy odczycie ilości form płatności w bazie");
		}

	}

	private static String insertByExtIdSql() {
		StringBuilder q = new StringBuilder();

		q.append("INSERT INTO PaymentForm(IsActive,Name,IsChangeAllowed,Type,");
		q.append("CardPaymentService,IsAuthorization,Ordinal,");
		q.append("ExternalId,Creation,LastUpdate) VALUES(?,?,?,?,?,?,?,?,getdate(),getdate())");
		return q.toString();
	}

	private static String updateByExtIdSql() {
		StringBuilder q = new StringBuilder();
		q.append("UPDATE PaymentForm SET IsActive=?, Name=?, IsChangeAllowed=?, Type=?, ");
		q.append(" CardPaymentService = ?, IsAuthorization = ?, Ordinal = ?, ");
		q.append(" LastUpdate=getdate() WHERE ExternalId=? ");
		return q.toString();
	}

	private static String deactivateByExtIdSql() {
		return "UPDATE PaymentForm SET  IsActive=0, LastUpdate = GETDATE() WHERE ExternalId=?";
	}

	/**
	 * Looks the row up first by ExternalId through ReceiptDateField, then by type and
	 * case-insensitive name among non-deleted forms; a name match is first stamped with the
	 * external id. Either kind of match leads to an update keyed by ExternalId, and otherwise a
	 * new row is inserted. All of this runs in one transaction.
	 */
	public static void writeExternalPaymentForm(DataRecord dataRecord,
			DbConnection3 connection, String class_name,
			boolean closeConnection) throws DbException {
		try {
			String finalId = dataRecord.getString("PaymentFormExtId");

				// Every statement below passes false as its close flag, so the connection stays
				// open until commit.
				beginTransaction(connection);
				boolean externalIdExists = false;

				ReceiptDateField finalIdRef = ReceiptDateField.findByExternalId(
						connection, finalId, false);

				if (!(finalIdRef == null)) {
					externalIdExists = true;
				} else {
					IdentifierFactory idMapper3 = getIdMapper();
					ProductRef2 paymentFormId = findIdByTypeAndName(
							dataRecord.getInteger("type").intValue(),
							dataRecord.getString("name"), connection, idMapper3, false);
					if (!(paymentFormId == null)) {
						String sql = "UPDATE PaymentForm SET  ExternalId=? WHERE PaymentFormId=?";

						ArrayList params = new ArrayList();
						params.add(DbConnectionFactory.param(1, finalId));
						params.add(DbConnectionFactory.param(2, idMapper3.toInt(paymentFormId)));
						DbConnectionFactory.execute(connection, sql, params, "", false);
						externalIdExists = true;
					}
				}
				ArrayList params = new ArrayList();
				// With no ExternalId match this stays an empty string, which is bound at position
				// 5.
				String lastUpdate = "";
				if (!(finalIdRef == null))
					lastUpdate = finalIdRef.getCode();
				params = buildExchangeParams(dataRecord, lastUpdate);
				if (!externalIdExists) {
					DbConnectionFactory.execute(connection,	insertByExtIdSql(), params, "", false);
				} else {
					DbConnectionFactory.execute(connection,	updateByExtIdSql(), params, "", false);
				}
				// A commit failure is thrown as the unchecked DbCommitException and is caught
				// below like any other error, so the rollback still runs.
				commitQuietly(connection);

			} catch (ConnectionException tcee) {
					// rollbackQuietly only prints its own failures, so the caller receives the
					// original error wrapped in a DbException.
					rollbackQuietly(connection);
					throw new DbException(
							"Błąd w funkcji TDbLibPaymentForm.PaymentFormWrite ",
							tcee);
			} catch (Exception re) {
					rollbackQuietly(connection);
					throw new DbException(
							"Błąd w funkcji TDbLibPaymentForm.PaymentFormWrite ",
							re);
			} finally {
			// Runs after commit or rollback, on every path.
			if (closeConnection) {
				connection.close();
			}
		}
	}

	public static void deleteByExtId(String externalId,
			DbConnection3 connection, boolean closeConnection)
			throws DbException {
		ArrayList params = new ArrayList();
		params.add(DbConnectionFactory.param(1, externalId));
		try {
			// Link removal for the form is tried first. Any failure there, including no match for
			// the external id, is ignored and the deactivation still runs.
			try {
				ReceiptDateField RCDRef = ReceiptDateField.findByExternalId(
						connection, externalId, false);
				PosPaymentFormHelper.delete(connection, false, String.valueOf(RCDRef.getId()));
			} catch (Exception re) {
			}

			// Deactivates the row by ExternalId rather than deleting it.
			DbConnectionFactory.execute(connection,
					deactivateByExtIdSql(), params, "",
					closeConnection);
		} catch (DbException de) {
			throw new DbException(
					"DataExchange - Błąd przy kasowaniu formy płatnosci o extid =  "
							+ externalId + "  " + de.getMessage(), de);
		} catch (Exception re) {
			throw new DbException(
					"DataExchange - Błąd przy kasowaniu formy płatnosci [PosPaymentForm] o extid =  "
							+ externalId + "  " + re.getMessage(), re);
		}

	}

	/**
	 * Any Throwable, including a failure reading the result field, is rewrapped as a DbException
	 * that names the type.
	 */
	public static ProductRef2 readIdByType(int type,
			DbConnection3 connection, boolean closeConnection)
			throws DbException {
		try {
			String sql = "SELECT PaymentFormId FROM  PaymentForm WHERE Type = ?";

			ArrayList params = new ArrayList();
			params.add(DbConnectionFactory.param(1, type));

			DataRecord rec = DbConnectionFactory.querySingle(connection,
					sql, params, new PaymentFormIdMapper(),
					"", closeConnection);
			return rec.getRef("PaymentFormId");
		} catch (Throwable z) {
			throw new DbException("Blad odczytu formy platnosci o typie=" + type,
					z);
		}
	}

	public static ProductRef2 findIdByTypeAndName(int type, String name,
			DbConnection3 connection, IdentifierFactory cNULLID,
			boolean canCloseConnection) throws DbException {

		// Scans every form in code, matching the name ignoring case, an equal type and IsDeleted
		// false. The first such row wins, and null is returned when none matches.
		try {
			ProductRef2 pfId = null;

			// Passes false so the connection stays open for the caller's transaction; closing is
			// decided by canCloseConnection below.
			RecordCursor cursor = readAllPaymentForms(
					cNULLID, connection, false);
			while (cursor.next()) {
				DataRecord rec = cursor.getRecord();

				if (name.compareToIgnoreCase(rec.getString("name")) == 0) {
					if (type == rec.getInteger("type").intValue()) {
						if (!rec.getBoolean("IsDeleted")) {
							pfId = rec.getRef("PaymentFormId");
							break;
						}
					}
				}

			}
			cursor.close();

			return pfId;
		} catch (RecordException re) {
			throw new DbException(
					"DataExchange odczyt wszystkich form płatności", re);
		} catch (DbException de) {
			throw new DbException(
					"DataExchange odczyt wszystkich form płatności", de);
		} finally {
			if (canCloseConnection) {
				connection.close();
			}
		}
	}

	/**
	 * Converts ConnectionException2 into ConnectionException, which writeExternalPaymentForm
	 * catches in order to roll back.
	 */
	private static void beginTransaction(DbConnection3 connection)
			throws ConnectionException {
		try {
			connection.beginTransaction();
		} catch (ConnectionException2 ex) {
			throw new ConnectionException(ex.getMessage(), ex);
		}
	}

	/**
	 * Commit failures of either kind are rethrown as the unchecked DbCommitException.
	 */
	private static void commitQuietly(DbConnection3 connection) {
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new DbCommitException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			throw new DbCommitException(e.getMessage(), e);
		}
	}

	/**
	 * Never throws; failures are only printed, so the caller's original exception is the one that
	 * propagates.
	 */
	private static void rollbackQuietly(DbConnection3 mine) {
		try {
			mine.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}
}
