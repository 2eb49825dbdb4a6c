/*
 * Turns each raw query row into a nine-element barcode format record. describeColumns declares the
 * output names, positions and types, and mapRow fills an array whose slots follow those positions.
 * mapRow finds its source columns by their database names in the ColumnMap it is given, so that
 * map must contain every one of them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnMap;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

// Maps FormatKodu rows (BarcodeFormatQueries.COLUMNS) to barcode format records.
class BarcodeFormatRowMapper implements QueryOptions {

    /**
     * Turns the integer FormatId into the identifier in slot 0.
     */
    private final IdentifierFactory ids;

    BarcodeFormatRowMapper(IdentifierFactory ids) {
        this.ids = ids;
    }

    /**
     * Ignores the incoming columns because the output layout is fixed. Each position here must
     * stay the index of the matching value in the array mapRow returns.
     */
    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        out.put("BarcodeFormatId", DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        out.put("IsDeleted", DbConnectionFactory.column(1, ValueType.BOOLEAN));
        out.put("Name", DbConnectionFactory.column(2, ValueType.STRING));
        out.put("Prefix", DbConnectionFactory.column(3, ValueType.STRING));
        out.put("NumberLength", DbConnectionFactory.column(4, ValueType.INTEGER));
        out.put("PluGroupIdentifier", DbConnectionFactory.column(5, ValueType.INTEGER));
        out.put("PriceVerifier", DbConnectionFactory.column(6, ValueType.BOOLEAN));
        out.put("WeighedInterpretation", DbConnectionFactory.column(7, ValueType.INTEGER));
        out.put("WeighedPrecision", DbConnectionFactory.column(8, ValueType.INTEGER));
        return out;
    }

    @Override
    public Object[] mapRow(ColumnMap c, Object[] row) {
        // Aktywny is inverted into IsDeleted: 1 gives false, and any other value, such as 0, gives
        // true. KontrolaCeny gives true only for 1. Name and Prefix pass through without
        // conversion.
        return new Object[] {ids.createIntIdentifier(RecordUtils.toInt(row[c.get("FormatId").getIndex()])),
                Boolean.valueOf(RecordUtils.toInt(row[c.get("Aktywny").getIndex()]) != 1),
                row[c.get("Nazwa").getIndex()], row[c.get("Prefiks").getIndex()],
                Integer.valueOf(RecordUtils.toInt(row[c.get("DlugoscNumeru").getIndex()])),
                Integer.valueOf(RecordUtils.toInt(row[c.get("GrupaPLU").getIndex()])),
                Boolean.valueOf(RecordUtils.toInt(row[c.get("KontrolaCeny").getIndex()]) == 1),
                Integer.valueOf(RecordUtils.toInt(row[c.get("Interpretacja").getIndex()])),
                Integer.valueOf(RecordUtils.toInt(row[c.get("Precyzja").getIndex()]))};
    }
}
