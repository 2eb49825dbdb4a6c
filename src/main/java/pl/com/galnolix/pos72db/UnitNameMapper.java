package pl.com.galnolix.pos72db;

import java.sql.Date;

import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps a unit-name row into the fixed eight-column layout from getLayout; the array positions in
 * mapRow must match the column indices declared there.
 */
class UnitNameMapper implements QueryOptions {

    private IdentifierFactory idConverter = null;

    UnitNameMapper(IdentifierFactory converter) {
        this.idConverter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap fromLayout) {
        ColumnMap toLayout = RecordUtils.newLayout();
        toLayout.addField("UnitNameId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        toLayout.addField("Name", DbConnectionFactory.column(1, ValueType.STRING));
        toLayout.addField("Precission", DbConnectionFactory.column(2, ValueType.INTEGER));
        toLayout.addField("IsDeleted", DbConnectionFactory.column(3, ValueType.BOOLEAN));
        toLayout.addField("IsReadOnly", DbConnectionFactory.column(4, ValueType.BOOLEAN));
        toLayout.addField("Creation", DbConnectionFactory.column(5, ValueType.DATE));
        toLayout.addField("LastUpdate", DbConnectionFactory.column(6, ValueType.DATE));
        toLayout.addField("ExternalId", DbConnectionFactory.column(7, ValueType.STRING));
        return toLayout;
    }

    @Override
    public Object[] mapRow(ColumnMap fromLayout, Object fromRow[]) {
        Object toRow[] = new Object[8];

        String identifier = RecordUtils.toIdentifierString(fromRow[fromLayout.getField("UnitNameId").getIndex()]);
        toRow[0] = this.idConverter.fromString(identifier);

        toRow[1] = fromRow[fromLayout.getField("Name").getIndex()].toString();

        toRow[2] = (Integer) fromRow[fromLayout.getField("Precission").getIndex()];

        // the IsActive column is stored inverted as IsDeleted
        toRow[3] = ((Integer) fromRow[fromLayout.getField("IsActive").getIndex()]).intValue() == 1 ? new Boolean(false) : new Boolean(true);

        // Unit names are never reported as read-only; this column is always false.
        toRow[4] = new Boolean(false);

        toRow[5] = (Date) fromRow[fromLayout.getField("CREATION").getIndex()];

        toRow[6] = (Date) fromRow[fromLayout.getField("LASTUPDATE").getIndex()];

        // A null ExternalId becomes "", so callers can read and trim it without a null check.
        toRow[7] = (String) fromRow[fromLayout.getField("ExternalId").getIndex()];
        if (toRow[7] == null) {
            toRow[7] = "";
        }
        
        return toRow;
    }

}
