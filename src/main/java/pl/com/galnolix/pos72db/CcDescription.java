/*
 * Maps one row of the CCDescription table onto a TableRecord whose key is the five columns CCId,
 * CashierId, ShiftId, DescType and Ordinal, with Description as the only non-key value. An
 * instance is filled from a DataRecord by load, changed through the setters and written by save.
 * The two static methods read or delete every row that shares one CCId, CashierId and ShiftId
 * triple, whatever its DescType and Ordinal.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryOptions;
import unnamed.RecordCursor;
import unnamed.TableRecord;

public class CcDescription extends TableRecord implements
		Cloneable {
	private String[] nullColumns = new String[]{};
	/**
	 * This is the full primary key. Save's existence check matches on all five columns, and the
	 * same array goes to both the update and the insert SQL builders.
	 */
	private String[] keyColumns = new String[]{"CCId", "CashierId", "ShiftId", "DescType", "Ordinal"};
	private String[] generatedColumns = new String[]{};
	private String tableName = "CCDescription";

	/**
	 * An empty DataMap still runs load, so fieldValues exists and afterLoad has been called before
	 * any setter is used.
	 */
	public CcDescription() {
		load(new DataMap());
	}

	public CcDescription(DataRecord record) {
		load(record);
	}

	public void setCcId(Integer value) {
		setInteger("CCId", value);
	}

	public void setShiftId(Integer value) {
		setInteger("ShiftId", value);
	}

	public void setCashierId(Integer value) {
		setInteger("CashierId", value);
	}

	public void setOrdinal(Integer value) {
		setInteger("Ordinal", value);
	}

	public void setDescType(Integer value) {
		setInteger("DescType", value);
	}

	public int getDescType() {
		return getInteger("DescType");
	}

	public void setDescription(String value) {
		setString("Description", value);
	}

	public String getDescription() {
		return getString("Description");
	}

	public static ArrayList<CcDescription> findByCcCashierShift(
			DbConnection3 connection2, Integer ccId, Integer cashierId,
			Integer shiftId) throws DbException {
		// Returns an empty list, not null, when no row matches, and each matching row becomes its
		// own CcDescription.
		ArrayList<CcDescription> result = new ArrayList<CcDescription>();
		RecordCursor cursor = null;
		try {
			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dCCId", ccId));
			params.add(NamedQueryParams.param("dCashierId", cashierId));
			params.add(NamedQueryParams.param("dShiftId", shiftId));
			String sql = "SELECT * FROM CCDescription WHERE CCDescription.CCId=:dCCId AND CCDescription.CashierId =:dCashierId AND CCDescription.ShiftId=:dShiftId ";
			cursor = NamedQueryParams.query(connection2, sql, params, (QueryOptions) null, false);
			while (cursor.next()) {
				result.add(new CcDescription(cursor.getRecord()));
			}
		} finally {
			// The cursor is closed in finally, so a failing next or record build does not leave it
			// open.
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public static void deleteByCcCashierShift(DbConnection3 connection2,
			Integer ccId, Integer cashierId, Integer shiftId) throws DbException {
		ArrayList params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("dCCId", ccId));
		params.add(NamedQueryParams.param("dCashierId", cashierId));
		params.add(NamedQueryParams.param("dShiftId", shiftId));
		// Removes every description of the triple in one statement, across all DescType and
		// Ordinal values.
		String sql = "DELETE FROM CCDescription WHERE CCDescription.CCId =:dCCId AND CCDescription.CashierId =:dCashierId AND CCDescription.ShiftId =:dShiftId ";
		NamedQueryParams.execute(connection2, sql, params, "",
				false);
	}

	private void load(DataRecord record) {
		// The field map is replaced before loading, so values from an earlier load do not survive
		// a reload.
		this.fieldValues = new HashMap();
		loadInteger("CCId", record);
		loadInteger("ShiftId", record);
		loadInteger("CashierId", record);
		loadInteger("DescType", record);
		loadInteger("Ordinal", record);
		loadString("Description", record);
		// afterLoad runs only once all six columns have been read.
		super.afterLoad();
	}

	public void save(boolean isUpdate, DbConnection3 connection2,
			boolean closeConnection) throws DbException {
		try {
			// With isUpdate set, the row is first probed by its full key: a hit becomes an UPDATE
			// and a miss falls back to an INSERT, so a record that was never stored can still be
			// saved this way. Without isUpdate the record is inserted directly.
			if (isUpdate) {
				ArrayList params = buildParams(true);
				String sql = "select CCId from " + this.tableName + " where "
						+ "CCId = :dCCId and " + "CashierId = :dCashierId and "
						+ "ShiftId = :dShiftId and "
						+ "DescType = :dDescType and "
						+ "Ordinal = :dOrdinal";

				boolean recordExists = NamedQueryParams.querySingle(connection2,
						sql, params, (QueryOptions) null, false) != null;
				if (recordExists) {
					sql = buildUpdateSql(true, this.tableName, this.keyColumns,
							this.generatedColumns);
					NamedQueryParams.execute(connection2, sql, params, "",
							false);
				} else {
					sql = buildInsertSql(this.tableName, this.nullColumns,
							this.keyColumns);
					NamedQueryParams.execute(connection2, sql,
							buildParams(false), "", false);
				}
			} else {
				String sql = buildInsertSql(this.tableName, this.nullColumns,
						this.keyColumns);
				NamedQueryParams.execute(connection2, sql, buildParams(false), "", false);
			}
			// Reached only when the write did not throw.
			markSaved();
		} finally {
			// The connection is closed here even when the write throws.
			if (closeConnection) {
				connection2.close();
			}
		}
	}

	@Override
	public Object clone() {
		// The new instance first gets an empty map from load, then copyValuesTo fills that map
		// from this record's fields.
		CcDescription record = new CcDescription();
		super.copyValuesTo(record.fieldValues);
		return record;
	}
}
