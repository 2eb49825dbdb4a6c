/*
 * Works as a group mapper: isNewGroup decides where one product's rows end, and mapRows turns each
 * run of rows into one record with the layout that describeColumns gives.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.GroupRowMapper;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the stored recipe lines of one product (packetid, ingredientid, quantity, IsAuto), ordered
 * by product, to one record: PacketId and the list IngredientItems of ingredientid, quantity and
 * IsAuto, the ids as plain integers.
 */
class IngredientCheckMapper implements GroupRowMapper {

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("PacketId", new ColumnDef(0, ValueType.INTEGER));
        result.put("IngredientItems", new ColumnDef(1, ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        DataList items = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            DataMap item = new DataMap();
            // Columns are looked up by the query's lowercase names. Ids are converted with
            // RecordUtils.toInt, while quantity is kept as read.
            item.put("ingredientid", Integer.valueOf(RecordUtils.toInt(row[columns.get("ingredientid").getIndex()])));
            item.put("quantity", row[columns.get("quantity").getIndex()]);
            Object auto = row[columns.get("IsAuto").getIndex()];
            // A NULL IsAuto stays null instead of becoming 0.
            item.put("IsAuto", auto == null ? null : Integer.valueOf(RecordUtils.toInt(auto)));
            items.add(item);
        }
        // The product id comes from the first row, so every group must have at least one row; all
        // rows of a group share that id.
        return new Object[] {Integer.valueOf(RecordUtils.toInt(rows.get(0)[columns.get("packetid").getIndex()])), items};
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        int i = columns.get("packetid").getIndex();
        // A new group starts whenever packetid changes between rows, so rows for 5, 5, 7, 5 give
        // three records, two of them for product 5. The input must therefore be sorted by product.
        return RecordUtils.toInt(previous[i]) != RecordUtils.toInt(next[i]);
    }
}
