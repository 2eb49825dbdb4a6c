/*
 * Groups consecutive Ingredient rows by PacketId into one record per product, holding the packet
 * id plus a list of ingredient id and quantity entries. Grouping relies on the rows arriving
 * sorted by PacketId, since isNewGroup only compares neighbouring rows.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the Ingredient rows of one product (PacketId, IngredientId, Quantity), ordered by product,
 * to one record: PacketId and the list IngredientItems of IngredientId and Quantity.
 */
class RecipeLineMapper implements GroupRowMapper {

    private final IdentifierFactory ids = PremiumRegistry.getDialect();

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("PacketId", new ColumnDef(0, ValueType.IDENTIFIER));
        result.put("IngredientItems", new ColumnDef(1, ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        DataList items = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            DataMap item = new DataMap();
            // IngredientId is converted with RecordUtils.toInt and wrapped as an identifier, while
            // Quantity is copied as read.
            item.put("IngredientId", ids.createIntIdentifier(RecordUtils.toInt(row[columns.get("IngredientId").getIndex()])));
            item.put("Quantity", row[columns.get("Quantity").getIndex()]);
            items.add(item);
        }
        // Every row of a group shares one PacketId, so the first row supplies it.
        Object packet = rows.get(0)[columns.get("PacketId").getIndex()];
        return new Object[] {ids.createIntIdentifier(RecordUtils.toInt(packet)), items};
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        // The ids are compared as integers: PacketId 7 followed by 7 continues the group, and 7
        // followed by 8 starts a new one.
        int i = columns.get("PacketId").getIndex();
        return RecordUtils.toInt(previous[i]) != RecordUtils.toInt(next[i]);
    }
}
