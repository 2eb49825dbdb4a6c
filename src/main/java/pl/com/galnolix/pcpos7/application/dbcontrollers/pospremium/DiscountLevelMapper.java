/*
 * Turns a DiscountLevel row into a seven-field discount-level record: describeColumns fixes the
 * output names and positions, and mapRow fills them in the same order. The identifier is built
 * from LevelNumber with the injected IdentifierFactory, and IsDeleted is the inverse of the stored
 * isActive flag.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Date;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Mapuje wiersz tabeli DiscountLevel na rekord poziomu rabatu
 */
class DiscountLevelMapper implements QueryOptions {

	private IdentifierFactory idGenerator = null;

	public DiscountLevelMapper(IdentifierFactory idGenerator) {
		this.idGenerator = idGenerator;
	}

	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();
		result.put("DiscountLevelId", new ColumnDef(0, ValueType.IDENTIFIER));
		result.put("IsDeleted", new ColumnDef(1, ValueType.BOOLEAN));
		result.put("IsReadOnly", new ColumnDef(2, ValueType.BOOLEAN));
		result.put("LevelNumber", new ColumnDef(3, ValueType.INTEGER));
		result.put("DiscountValue", new ColumnDef(4, ValueType.BIGDECIMAL));
		result.put("Creation", new ColumnDef(5, ValueType.DATE));
		result.put("LastUpdate", new ColumnDef(6, ValueType.DATE));
		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[7];
		// The identifier comes from the level number, so level 3 yields an integer identifier of
		// 3.
		result[0] = this.idGenerator.createIntIdentifier(RecordUtils.toInt(values[columns.get("LevelNumber").getIndex()]));
		// aktywny poziom (IsActive = 1) nie jest usunięty
		result[1] = ((Integer) values[columns.get("IsActive").getIndex()]).intValue() == 1 ? new Boolean(false) : new Boolean(true);
		// Rows mapped here are never marked read-only.
		result[2] = new Boolean(false);
		Amount defaultAmount = AmountFactory.DEFAULT;
		// The level number is parsed as an amount and converted to int.
		result[3] = AmountFactory.parse(values[columns.get("LevelNumber").getIndex()].toString()).intValue();
		result[4] = AmountFactory.parse(values[columns.get("DiscountRate").getIndex()].toString()).toBigDecimal();
		result[5] = (Date) values[columns.get("CREATION").getIndex()];
		result[6] = (Date) values[columns.get("LASTUPDATE").getIndex()];
		return result;
	}
}
