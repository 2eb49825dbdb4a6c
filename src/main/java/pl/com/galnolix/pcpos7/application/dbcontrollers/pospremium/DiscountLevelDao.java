/*
 * Reads and writes discount levels in the DiscountLevel table, where each row is keyed by its
 * LevelNumber. Private helpers build the SQL text, and the public methods bind parameters through
 * DbConnectionFactory and turn rows into records with DiscountLevelMapper, which builds each
 * identifier from the level number. Deletion only clears isActive, so rows stay in the table and
 * are read back with IsDeleted set. Each method with a release flag frees the connection in
 * finally when the flag is set; the nested calls inside discountLevelWrite pass false so the same
 * connection and its open transaction stay usable until commit or rollback.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DatabaseException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;

/**
 * Zestaw metod do obsługi bazy danych Premium 
 * w zakresie tabeli DISCOUNTLEVEL
 */
public class DiscountLevelDao {
	

	/**
	 * Kwerenda SELECT dla rabatu ze wskazanym numerem
	 */
	private static String selectByLevelNumberSql() {
		// The single parameter is the level number, which serves as the row key throughout this
		// class.
		return "SELECT * FROM DiscountLevel WHERE LevelNumber= ? ";

	}

	/**
	 * kwerenda deaktywująca 
	 */
	private static String deactivateSql() {
		// Soft delete: the row stays and only isActive and LastUpdate change; getdate() takes the
		// time from the database server.
		return "UPDATE DiscountLevel SET isActive=0, LastUpdate=getdate()  WHERE  LevelNumber= ? ";
	}

	private static String insertSql() {
		// Used by NORMAL writes; both timestamps come from the server clock, so only LevelNumber,
		// DiscountRate and isActive are bound.
		return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, LastUpdate, Creation, isActive)  VALUES (?, ?, getdate(), getdate(), ? ) ";

	}

	private static String insertSqlByFlag(boolean syncByUpdateTime) {
		// With the flag, LastUpdate is bound fourth and Creation fifth; without it LastUpdate
		// comes from getDate() and Creation moves to fourth, so callers must bind five or four
		// values to match.
		if (syncByUpdateTime) {
			return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, isActive, LastUpdate, Creation)  VALUES (?, ?,?,?,?) ";
		} else {
			return "INSERT INTO DiscountLevel (LevelNumber, DiscountRate, isActive, LastUpdate, Creation)  VALUES (?, ?,?,getDate(),?) ";
		}

	}

	private static String selectAllSql() {
		return "SELECT * FROM DiscountLevel ";
	}
	
	private static String selectActiveSql() {
		// Restricts the full select to active levels; used to fill the buffer list.
		return selectAllSql() + " WHERE isActive=1 ";
	}
	
	private static String updateRateAndActiveSql() {
		// Parameter order is rate, then isActive, then the level number in the WHERE clause.
		return "UPDATE DiscountLevel SET DiscountRate = ? ,LastUpdate=getdate(), isActive = ? WHERE LevelNumber = ? ";
	}
	
	private static String updateAllFieldsSql(boolean syncByUpdtTime) {

		// As with the inserts, the flag decides whether LastUpdate is bound; the level number is
		// the fifth parameter with it and the fourth without it.
		if (syncByUpdtTime) {
			return "UPDATE DiscountLevel SET DiscountRate = ?, Creation = ? ,isActive=?,LastUpdate=? WHERE LevelNumber = ? ";
		} else {
			return "UPDATE DiscountLevel SET DiscountRate = ?, Creation = ? ,isActive=?,LastUpdate=getDate() WHERE LevelNumber = ? ";
		}

	}
	
	private static String countSinceLastUpdateSql() {
		// Counts rows changed at or after the given moment; the count column is aliased Ile and
		// renamed by the caller.
		return "Select Count(*) as Ile From DiscountLevel Where LastUpdate>=?";
	}
	
	private static String selectSinceLastUpdateSql() {
		// Uses the same at-or-after cutoff on LastUpdate as the count query.
		return selectAllSql() + " WHERE LastUpdate>=?";
	}

	public static RecordCursor discountLevelReadSinceLastUpdate(DbConnection3 connection, DatePeriod lastUpdate, boolean release, IdentifierFactory idGenerator) throws DatabaseException {
		try {
			ArrayList list = new ArrayList<>();
			// The cutoff is the only parameter; matching rows become discount-level records
			// through DiscountLevelMapper.
			list.add(DbConnectionFactory.param(1, lastUpdate));
			return DbConnectionFactory.query(connection, selectSinceLastUpdateSql(), list, new DiscountLevelMapper(idGenerator), false);
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} finally {
			if (release) {
				connection.release();
			}
		}
	}

	static int discountLevelCountSinceLastUpdate(DbConnection3 connection, DatePeriod lastUpdate, boolean release) throws DatabaseException {
		String connectionName = connection.getDescription();
		try {
			// querySingle returns one record, and the column mapping renames Ile to Count so
			// getInteger can read it under that name.
			return DbConnectionFactory.querySingle(connection, countSinceLastUpdateSql(), DbConnectionFactory.dateParams(lastUpdate),
					DbConnectionFactory.columnMapping("Count", "Ile"), "", false).getInteger("Count");
		} catch (RecordException ex) {
			// Both failure paths report the connection description with a fixed message instead of
			// the original exception.
			throw new DatabaseException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + connectionName
					+ "Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie ilo\u015bci poziomow rabatow w bazie");
		} catch (DbException ex) {
			throw new DatabaseException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + connectionName
					+ "Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie ilo\u015bci poziom\u00f3w rabat\u00f3w w bazie");
		} finally {
			if (release) {
				connection.release();
			}
		}
	}

	public static DataRecord discountLevelRead(DbConnection3 connection, ProductRef2 id, boolean release, IdentifierFactory idGenerator) throws DatabaseException {
		try {
			// A null identifier is rejected before any query runs.
			if (id.isNull()) {
				throw new DatabaseException("Nieprawid\u0142owa warto\u015b\u0107 identyfikatora: null");
			}
			// idParams turns the identifier into the query's single parameter, which is matched
			// against LevelNumber.
			DataRecord record = DbConnectionFactory.querySingle(connection, selectByLevelNumberSql(), DbConnectionFactory.idParams(id, idGenerator),
					new DiscountLevelMapper(idGenerator), false);
			// A missing row is an error here, unlike discountLevelIdByNumber, which returns a null
			// identifier instead.
			if (record == null) {
				throw new DatabaseException("Poziom rabatu o id =" + id.toString() + " nie zosta\u0142 znaleziony w bazie");
			}
			return record;
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} finally {
			if (release) {
				connection.release();
			}
		}
	}

	/**
	 * Finds a level by its number and returns its identifier, or a null identifier when no row
	 * exists, so callers test isNull rather than catch an exception; discountLevelWrite calls it
	 * with release false inside its transaction.
	 */
	private static ProductRef2 discountLevelIdByNumber(DbConnection3 connection, int levelNumber, boolean release, IdentifierFactory idGenerator) throws DatabaseException {
		try {
			ArrayList list = new ArrayList<>();
			list.add(DbConnectionFactory.param(1, levelNumber));
			DataRecord record = DbConnectionFactory.querySingle(connection, selectByLevelNumberSql(), list, new DiscountLevelMapper(idGenerator), false);
			if (record == null) {
				return idGenerator.createNullIdentifier();
			}
			return record.getId("DiscountLevelId");
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} catch (RecordException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} finally {
			if (release) {
				connection.release();
			}
		}
	}

	/**
	 * Marks the level inactive instead of removing the row, and returns a small record holding the
	 * identifier and IsDeleted true; it has no release step, so the caller keeps ownership of the
	 * connection.
	 */
	public static DataRecord discountLevelDelete(DbConnection3 connection, ProductRef2 id, IdentifierFactory idGenerator) throws DatabaseException {
		try {
			if (id.isNull()) {
				throw new DatabaseException("Usuni\u0119cie poziomu rabatu jest niemozliwe, identyfikator na warto\u015b\u0107 null");
			}
			DbConnectionFactory.execute(connection, deactivateSql(), DbConnectionFactory.idParams(id, idGenerator), "", true);
			DataMap result = new DataMap();
			result.put("DiscountLevelId", id);
			result.put("IsDeleted", new Boolean(true));
			return result;
		} catch (DbException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	/**
	 * Writes one discount level inside a transaction, choosing insert or update by mode and by
	 * whether a row with the same LevelNumber exists. It returns a record with the identifier,
	 * IsDeleted, IsReadOnly false, LevelNumber and DiscountValue; any record, SQL or database
	 * error rolls the transaction back and is rethrown as a DatabaseException.
	 */
	public static DataRecord discountLevelWrite(DbConnection3 connection, DataRecord record, CurrencyWriteMode mode, boolean release, IdentifierFactory idGenerator) throws DatabaseException {
		Object o = null;
		ProductRef2 id = null;
		// active holds the isActive value written to the row: 1 unless the input carries IsDeleted
		// true; the returned IsDeleted is derived back from it.
		int active = 1;
		// Becomes 1 in NORMAL mode when the existing row with this number reports isDeleted, which
		// steers a would-be insert into the update path.
		int deleted = 0;
		DataMap result;
		try {
			try {
				// Nested lookups below pass release false so they run on this connection inside
				// this transaction.
				connection.beginTransaction();
				switch (mode) {
					case NORMAL:
						{
							id = record.getId("DiscountLevelId");
							int levelNumber = record.getInteger("LevelNumber");
							// NORMAL mode accepts only level numbers 0 to 9; for example 10 skips
							// this block and reaches the range exception after it.
							if (levelNumber >= 0 && levelNumber <= 9) {
								ProductRef2 existingId = discountLevelIdByNumber(connection, record.getInteger("LevelNumber").intValue(), false, idGenerator);
								if (!existingId.isNull()) {
									DataRecord existing = discountLevelRead(connection, existingId, false, idGenerator);
									// An existing row that reports isDeleted true sets deleted, so
									// the insert branch is skipped and that row is updated below.
									if (existing.has("isDeleted") && existing.getBoolean("isDeleted")) {
										deleted = 1;
									}
								}
								// nowy poziom, o ile nie istnieje usunięty poziom o tym numerze
								if (id.isNull() && deleted == 0) {
									// A record without an id whose number is already used by a row
									// not marked deleted is refused as a duplicate.
									if (!existingId.isNull()) {
										throw new DatabaseException("Poziom rabatowy o tym numerze istnieje ju\u017c w bazie");
									}
									ArrayList list = new ArrayList<>();
									list.add(DbConnectionFactory.param(1, record.getInteger("LevelNumber")));
									// DiscountValue is written to the DiscountRate column.
									list.add(DbConnectionFactory.param(2, record.getValue("DiscountValue")));
									active = 1;
									if (record.has("IsDeleted")) {
										// IsDeleted true writes isActive 0; an absent or false
										// IsDeleted writes 1.
										active = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
									}
									list.add(DbConnectionFactory.param(3, active));
									DbConnectionFactory.execute(connection, insertSql(), list, "", false);
									// The returned identifier is built from the level number, the
									// same way DiscountLevelMapper builds it for rows read back.
									id = idGenerator.createIntIdentifier(record.getInteger("LevelNumber").intValue());
									break;
								}
								// For an existing record the identifier's integer value must equal
								// the level number; an id for level 3 sent with LevelNumber 5 is
								// refused, so a level cannot be renumbered.
								if (!id.isNull()) {
									int currentLevelNumber = record.getInteger("LevelNumber");
									if (idGenerator.getIntValue(record.getRef("DiscountLevelId")) != currentLevelNumber) {
										throw new DatabaseException("Nie mo\u017cna zmieni\u0107 numeru poziomu rabatowego");
									}
								} else {
									// Reached only when the record has no id but a deleted row
									// with this number exists; the id is rebuilt from the number
									// and that row is updated.
									id = idGenerator.createIntIdentifier(record.getInteger("LevelNumber").intValue());
								}
								ArrayList list = new ArrayList<>();
								list.add(DbConnectionFactory.param(1, record.getValue("DiscountValue")));
								active = 1;
								if (record.has("IsDeleted")) {
									active = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
								}
								list.add(DbConnectionFactory.param(2, active));
								list.add(DbConnectionFactory.param(3, record.getInteger("LevelNumber")));
								// The update is keyed by LevelNumber, the same row whose
								// identifier was just checked.
								DbConnectionFactory.execute(connection, updateRateAndActiveSql(), list, "", false);
								break;
							}
							// Reached only for numbers outside 0 to 9, because both in-range paths
							// end with break.
							throw new DatabaseException("Numery poziom\u00f3w rabatowych musz\u0105 by\u0107 z przedzia\u0142u: 0 - 9");
						}
					case SYNCHRONIZATION:
						{
							// SYNCHRONIZATION inserts without checking for an existing row;
							// LastUpdate comes from the server clock and Creation is bound fourth.
							ArrayList list = new ArrayList<>();
							list.add(DbConnectionFactory.param(1, record.getInteger("LevelNumber")));
							list.add(DbConnectionFactory.param(2, record.getValue("DiscountValue")));
							active = 1;
							if (record.has("IsDeleted")) {
								active = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
							}
							list.add(DbConnectionFactory.param(3, active));
							list.add(DbConnectionFactory.param(4, record.getDate("Creation")));
							DbConnectionFactory.execute(connection, insertSqlByFlag(false), list, "", false);
							id = idGenerator.createIntIdentifier(record.getInteger("LevelNumber").intValue());
							break;
						}
					case SYNCHRONIZATION_WITH_CHECK:
					case REGENERATEDATABASE:
						{
							// Both modes look the number up first: a missing row is inserted, an
							// existing one is updated.
							ProductRef2 existingId = discountLevelIdByNumber(connection, record.getInteger("LevelNumber").intValue(), false, idGenerator);
							if (existingId.isNull()) {
								boolean syncByUpdateTime = false;
								// Only REGENERATEDATABASE keeps the incoming LastUpdate;
								// SYNCHRONIZATION_WITH_CHECK lets the server stamp it.
								if (mode == CurrencyWriteMode.REGENERATEDATABASE) {
									syncByUpdateTime = true;
								}
								ArrayList list = new ArrayList<>();
								list.add(DbConnectionFactory.param(1, record.getInteger("LevelNumber")));
								list.add(DbConnectionFactory.param(2, record.getValue("DiscountValue")));
								active = 1;
								if (record.has("IsDeleted")) {
									active = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
								}
								list.add(DbConnectionFactory.param(3, active));
								// The bound order must match insertSqlByFlag: LastUpdate then
								// Creation with the flag, Creation alone without it.
								if (syncByUpdateTime) {
									list.add(DbConnectionFactory.param(4, record.getDate("LastUpdate")));
									list.add(DbConnectionFactory.param(5, record.getDate("Creation")));
								} else {
									list.add(DbConnectionFactory.param(4, record.getDate("Creation")));
								}
								DbConnectionFactory.execute(connection, insertSqlByFlag(syncByUpdateTime), list, "", false);
								id = idGenerator.createIntIdentifier(record.getInteger("LevelNumber").intValue());
								break;
							}
							boolean syncByUpdateTime = false;
							if (mode == CurrencyWriteMode.REGENERATEDATABASE) {
								// Regeneration compares timestamps before it overwrites an
								// existing row.
								DataRecord existing = discountLevelRead(connection, existingId, false, idGenerator);
								// wersja w bazie jest nowsza - nie nadpisujemy
								if (mode == CurrencyWriteMode.REGENERATEDATABASE
										&& existing.getDate("LastUpdate").after(record.getDate("LastUpdate"))) {
									// This early return commits a transaction that has only run
									// reads and hands back the input record instead of the result
									// map built below.
									connection.commit();
									return record;
								}
								syncByUpdateTime = true;
							}
							ArrayList list = new ArrayList<>();
							list.add(DbConnectionFactory.param(1, record.getValue("DiscountValue")));
							list.add(DbConnectionFactory.param(2, record.getDate("Creation")));
							active = 1;
							if (record.hasField("IsDeleted")) {
								active = record.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
							}
							list.add(DbConnectionFactory.param(3, active));
							// The bound order follows updateAllFieldsSql: with the flag,
							// LastUpdate and then the level number; without it, the level number
							// fourth.
							if (syncByUpdateTime) {
								list.add(DbConnectionFactory.param(4, record.getDate("LastUpdate")));
								list.add(DbConnectionFactory.param(5, record.getInteger("LevelNumber")));
							} else {
								list.add(DbConnectionFactory.param(4, record.getInteger("LevelNumber")));
							}
							DbConnectionFactory.execute(connection, updateAllFieldsSql(syncByUpdateTime), list, "", false);
							id = idGenerator.createIntIdentifier(record.getInteger("LevelNumber").intValue());
							break;
						}
					default:
						// Any other mode writes nothing but still commits, returning a result
						// whose DiscountLevelId is null and IsDeleted false.
						break;
				}
				result = new DataMap();
				result.put("DiscountLevelId", id);
				// IsDeleted is the inverse of the written active flag; active 0 gives true.
				result.put("IsDeleted", Boolean.valueOf(active != 1));
				result.put("IsReadOnly", new Boolean(false));
				result.put("LevelNumber", record.getInteger("LevelNumber"));
				result.put("DiscountValue", record.getValue("DiscountValue"));
				// The commit comes last, so the result is returned only after it succeeds.
				connection.commit();
			} catch (RecordException ex) {
				// Each failure inside the transaction is rolled back before it is wrapped, so the
				// writes made by this call are undone.
				connection.rollback();
				throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu",
						ex);
			} catch (SQLException ex) {
				connection.rollback();
				throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu",
						ex);
			} catch (DbException ex) {
				ex.printStackTrace();
				connection.rollback();
				throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu",
						ex);
			} catch (DatabaseException ex) {
				// A DatabaseException from validation or from the nested reads is rolled back and
				// rethrown unchanged.
				connection.rollback();
				throw ex;
			}
		} catch (ConnectionException2 ex) {
			ex.printStackTrace();
			throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu",
					ex);
		} catch (ConnectionException ex) {
			throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu",
					ex);
		} catch (SQLException ex) {
			throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite] B\u0142\u0105d podczas zapisu poziomu rabatu", ex);
		} finally {
			// Release runs only after the commit or rollback above, so the transaction is finished
			// first.
			if (release) {
				connection.release();
			}
		}
		return result;
	}

	public static RecordCursor discountLevelReadListForBuffer(DbConnection3 connection, IdentifierFactory idGenerator) throws DatabaseException {
		Object o = null;
		try {
			// Reads only active levels; on success the connection is not released here because the
			// returned cursor still uses it, and it is released only when the query fails.
			return DbConnectionFactory.query(connection, selectActiveSql(), DbConnectionFactory.newParams(), new DiscountLevelMapper(idGenerator), true);
		} catch (DbException ex) {
			connection.release();
			throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadListForBuffer] B\u0142\u0105d podczas odczytu listy poziom\u00f3w rabatu",
					ex);
		}
	}
}
