/*
 * Turns each joined price row into a fixed 17-value record. describeColumns states the output
 * layout from NAMES and TYPES. mapRow fills that layout by looking up each COLUMNS name in the
 * row's column map, then converts the ids and flags.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.IdentifierFactory;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * One price of a schedule (HarmCeny joined with HarmWpis and Towar) as PriceEntry reads it:
 * Price1..Price4 are CenaDet, CenaHurt, CenaDod and CenaNoc; IsPromotion is 1 for schedule type 1.
 */
class PriceEntryRowMapper implements QueryOptions {

    /**
     * NAMES, TYPES and COLUMNS are parallel arrays, so a change to one must be made at the same
     * index in the other two.
     */
    private static final String[] NAMES = {"HarmId", "TowId", "waznyOd", "waznyDo", "Zmiana", "VatRate",
        "Price1", "Price2", "Price3", "Price4", "CenaOtwarta", "Aktywny", "Name", "AbbrevName", "IsPromotion",
        "PKWIU", "kod"};
    private static final ValueType[] TYPES = {ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE,
        ValueType.DATE, ValueType.DATE, ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL,
        ValueType.BIGDECIMAL, ValueType.BIGDECIMAL, ValueType.BOOLEAN, ValueType.BOOLEAN, ValueType.STRING,
        ValueType.STRING, ValueType.INTEGER, ValueType.STRING, ValueType.STRING};
    // source columns, in the order of NAMES
    private static final String[] COLUMNS = {"HarmId", "TowId", "WaznyOd", "WaznyDo", "Zmiana", "Stawka",
        "CenaDet", "CenaHurt", "CenaDod", "CenaNoc", "CenaOtwarta", "Aktywny", "Nazwa", "Skrot", "HarmTyp",
        "Indeks2", "Kod"};

    private final IdentifierFactory converter;

    PriceEntryRowMapper(IdentifierFactory converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap structure) {
        ColumnMap result = RecordUtils.newColumnMap();
        for (int i = 0; i < NAMES.length; i++) {
            result.put(NAMES[i], new ColumnDef(i, TYPES[i]));
        }
        return result;
    }

    @Override
    public Object[] mapRow(ColumnMap data, Object[] row) {
        Object[] result = new Object[NAMES.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            ColumnDef def = data.get(COLUMNS[i]);
            // A source column missing from the query leaves its output value null instead of
            // failing.
            result[i] = def == null ? null : row[def.getIndex()];
        }
        // Both ids become identifiers through the converter. After that, the Name slot is
        // overwritten by position: it relies on the query listing Towar.Nazwa directly before
        // Skrot, so reordering the SELECT would put another column there.
        result[0] = converter.createIntIdentifier(RecordUtils.toInt(result[0]));
        result[1] = converter.createIntIdentifier(RecordUtils.toInt(result[1]));
        // the product's name: Towar.Nazwa, just before Towar.Skrot (the first Nazwa is HarmWpis.Nazwa)
        result[12] = row[data.get("Skrot").getIndex() - 1];
        // A null VAT rate, open-price value or active value becomes 0; any other value goes
        // through RecordUtils.toInt.
        result[5] = Integer.valueOf(result[5] == null ? 0 : RecordUtils.toInt(result[5]));
        result[10] = Integer.valueOf(result[10] == null ? 0 : RecordUtils.toInt(result[10]));
        result[11] = Integer.valueOf(result[11] == null ? 0 : RecordUtils.toInt(result[11]));
        // Only schedule type 1 marks a promotion: HarmTyp 1 gives 1, while null, 0 or 2 give 0.
        result[14] = Integer.valueOf(result[14] != null && RecordUtils.toInt(result[14]) == 1 ? 1 : 0);
        return result;
    }
}
