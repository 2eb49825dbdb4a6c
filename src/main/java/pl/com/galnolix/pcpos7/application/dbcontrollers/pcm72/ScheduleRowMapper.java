/*
 * Folds consecutive rows that share a HarmId into one record. isNewGroup marks where a schedule
 * ends, and mapRows takes the header from the group's first row and gathers a price map from each
 * row. The rows must arrive sorted by HarmId, or one schedule splits into several records.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * One price schedule from its consecutive rows (HarmCeny joined with HarmWpis): the HarmWpis
 * columns as they are named there, and the prices under "HarmCeny", as
 * SchedulePriceBuffer.saveSchedule writes them back.
 */
class ScheduleRowMapper implements GroupRowMapper {

    private static final String[] HEADER = {"HarmId", "HarmTyp", "Nazwa", "Opcje", "Aktywny", "Uwzgledniony",
        "Zmiana", "PolId", "CentrharmId", "WaznyOd", "WaznyDo"};
    private static final ValueType[] HEADER_TYPES = {ValueType.IDENTIFIER, ValueType.INTEGER, ValueType.STRING,
        ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE, ValueType.IDENTIFIER,
        ValueType.INTEGER, ValueType.DATE, ValueType.DATE};
    private static final String[] PRICE = {"CenaDet", "CenaHurt", "CenaDod", "CenaNoc", "Cena5", "cena6",
        "ProgPromocji", "CenaOtwarta", "Inne"};

    private final IdentifierFactory converter;

    ScheduleRowMapper(IdentifierFactory converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap structure) {
        ColumnMap result = RecordUtils.newColumnMap();
        for (int i = 0; i < HEADER.length; i++) {
            result.put(HEADER[i], new ColumnDef(i, HEADER_TYPES[i]));
        }
        // The price list sits at position 11, right after the header values, which is where
        // mapRows stores it.
        result.put("HarmCeny", new ColumnDef(HEADER.length, ValueType.TABLE));
        return result;
    }

    @Override
    public boolean isNewGroup(ColumnMap data, Object[] previous, Object[] next) {
        // Compares HarmId as integers, so rows with 5, 5, 7 give schedule 5 with two prices and
        // schedule 7 with one.
        return RecordUtils.toInt(value(data, previous, "HarmId")) != RecordUtils.toInt(value(data, next, "HarmId"));
    }

    @Override
    public Object[] mapRows(ColumnMap data, ArrayList<Object[]> rows) {
        // Expects at least one row; header values are taken from the first row only.
        Object[] first = rows.get(0);
        Object[] result = new Object[HEADER.length + 1];
        for (int i = 0; i < HEADER.length; i++) {
            result[i] = value(data, first, HEADER[i]);
        }
        result[0] = converter.createIntIdentifier(RecordUtils.toInt(result[0]));
        result[3] = result[3] == null ? null : result[3].toString();
        // HarmId and PolId become identifiers, a null PolId stays null, and Opcje is turned into
        // text.
        result[7] = result[7] == null ? null : converter.createIntIdentifier(RecordUtils.toInt(result[7]));
        DataList prices = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            // A row without TowId, such as one for a schedule with no prices, adds nothing and
            // leaves the list empty.
            if (value(data, row, "TowId") == null) {
                continue;
            }
            DataMap price = new DataMap();
            price.put("HarmId", (ProductRef2) result[0]);
            price.put("TowId", converter.createIntIdentifier(RecordUtils.toInt(value(data, row, "TowId"))));
            for (int i = 0; i < PRICE.length; i++) {
                price.put(PRICE[i], value(data, row, PRICE[i]));
            }
            prices.add(price);
        }
        result[HEADER.length] = prices;
        return result;
    }

    /**
     * A column absent from the query yields null, so a price map can hold null for a missing price
     * column.
     */
    private static Object value(ColumnMap data, Object[] row, String column) {
        ColumnDef def = data.get(column);
        return def == null ? null : row[def.getIndex()];
    }
}
