/*
 * Turns one Konfig row into a fixed five-value row, and describes that row's layout for the
 * caller. describeColumns and mapRow must agree: each described index is the slot mapRow fills.
 * Only mapRow looks at the incoming columns, and it finds ParNazwa and ParWartosc by name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * A discount level from its Konfig row (group RabatyKasowe): ParNazwa "PoziomN" gives the id and
 * the level number N, ParWartosc the discount value.
 */
class DiscountLevelRowMapper implements QueryOptions {

    private final IdentifierFactory resolver;

    DiscountLevelRowMapper(IdentifierFactory resolver) {
        this.resolver = resolver;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        // The incoming columns are ignored, so the output layout is always these five, whatever
        // the source row holds.
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("DiscountLevelId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("IsDeleted", new ColumnDef(1, ValueType.BOOLEAN));
        result.put("IsReadOnly", new ColumnDef(2, ValueType.BOOLEAN));
        result.put("LevelNumber", new ColumnDef(3, ValueType.INTEGER));
        result.put("DiscountValue", new ColumnDef(4, ValueType.BIGDECIMAL));
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        String name = String.valueOf(row[columns.get("ParNazwa").getIndex()]).trim();
        Object value = row[columns.get("ParWartosc").getIndex()];
        // Parses the text after the six characters of Poziom, e.g. Poziom3 gives 3. A name without
        // a number there makes parseInt throw. The same number serves as both the id and
        // LevelNumber.
        int number = Integer.parseInt(name.substring("Poziom".length()));
        Object[] result = new Object[5];
        result[0] = resolver.createIntIdentifier(number);
        result[1] = Boolean.FALSE;
        result[2] = Boolean.FALSE;
        result[3] = Integer.valueOf(number);
        // A null or blank value gives 0. A decimal comma becomes a point, e.g. 12,5 is read as
        // 12.5.
        result[4] = value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO
                : new BigDecimal(value.toString().trim().replace(',', '.'));
        return result;
    }
}
