/*
 * Converts a unit-name row into an eight-value record. describeColumns declares the output names,
 * types and positions, and mapRow fills the array in the same order from source columns looked up
 * by name. The id is parsed by the IdentifierFactory given to the constructor, IsActive is
 * inverted into IsDeleted, IsReadOnly is always false and a missing ExternalId becomes an empty
 * string.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

class UnitNameMapper implements QueryOptions {

    private IdentifierFactory idConverter = null;

    UnitNameMapper(IdentifierFactory converter) {
        this.idConverter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newColumnMap();
        toLayout.put("UnitNameId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        toLayout.put("Name", DbConnectionFactory.column(1, ValueType.STRING));
        toLayout.put("Precission", DbConnectionFactory.column(2, ValueType.INTEGER));
        toLayout.put("IsDeleted", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        toLayout.put("IsReadOnly", DbConnectionFactory.column(4, ValueType.BOOLEAN));
        toLayout.put("Creation", DbConnectionFactory.column(5, ValueType.DATE));
        toLayout.put("LastUpdate", DbConnectionFactory.column(6, ValueType.DATE));
        toLayout.put("ExternalId", DbConnectionFactory.column(7, ValueType.STRING));
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[8];

        // The raw id value is first turned into a string and only then parsed by the injected
        // converter, so the source column's type does not matter to the parser.
        String identifier = RecordUtils.toIdentifierString(fromRow[fromLayout.get("UnitNameId").getIndex()]);
        toRow[0] = this.idConverter.parse(identifier);

        // toString() accepts any column type for Name but throws NullPointerException when the
        // value is null.
        toRow[1] = fromRow[fromLayout.get("Name").getIndex()].toString();

        // The cast requires Precission to arrive as an Integer; any other type fails with
        // ClassCastException.
        toRow[2] = (Integer) fromRow[fromLayout.get("Precission").getIndex()];

        // the IsActive column is stored inverted as IsDeleted
        toRow[3] = ((Integer) fromRow[fromLayout.get("IsActive").getIndex()]).intValue() == 1 ? new Boolean(false) : new Boolean(true);

        toRow[4] = new Boolean(false);

        toRow[5] = (Date) fromRow[fromLayout.get("CREATION").getIndex()];

        toRow[6] = (Date) fromRow[fromLayout.get("LASTUPDATE").getIndex()];

        toRow[7] = (String) fromRow[fromLayout.get("ExternalId").getIndex()];
        // A null ExternalId becomes an empty string, so readers of the mapped record never get
        // null for this field.
        if (toRow[7] == null) {
            toRow[7] = "";
        }
        
        return toRow;
    }

}
