/*
 * Adds one column to the pass-through mapping: describeColumns places IsReadOnly after the base
 * layout, and mapRow appends a constant false to each mapped row. The two must agree on that slot.
 */
package pl.com.galnolix.pos72db;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Row mapper of Currency rows: CurrencyId as identifier, IsDeleted from IsActive, IsDefaultCurrency
 * from IsDefault, Abbreviation repeating Code, and IsReadOnly false (no column holds it).
 */
class CurrencyRowReader extends PassThroughMapper {

    CurrencyRowReader(IdentifierFactory ids) {
        super(ids, "CurrencyId");
        deletedFlag().alias("IsDefaultCurrency", "IsDefault").alias("Abbreviation", "Code");
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = super.describeColumns(columns);
        // This index must equal the length of the base mapped row, where mapRow appends the value;
        // e.g. 5 input columns and a base row of 6 give index 6.
        out.put("IsReadOnly", new ColumnDef(columns.names().size() + 1, ValueType.BOOLEAN));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] mapped = super.mapRow(columns, row);
        // Copies into an array one slot longer instead of writing in place, so the base row is not
        // changed.
        Object[] out = java.util.Arrays.copyOf(mapped, mapped.length + 1);
        out[mapped.length] = Boolean.FALSE;
        return out;
    }
}
