/*
 * Folds the rows of a category LEFT JOIN its values into one record per category. describeColumns
 * must run first: it drops the value columns, turns CategoryId into an identifier and stores in
 * size the input column count, which places three extra columns after the originals. mapRows then
 * builds each group's array from the group's first row plus a list of value maps. isNewGroup
 * starts a new group whenever CategoryId changes, so rows of one category must arrive next to each
 * other.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Group mapper of the Category LEFT JOIN CategoryValue rows: one record a category (its columns,
 * CategoryId as identifier, IsDeleted = not IsActive, IsReadOnly false) with CategoryValues, one
 * record a value: CategoryValueId as (CategoryValueId, CategoryId), CategoryId, Name, CategoryValueExtId.
 */
class CategoryMapper implements GroupRowMapper {

    private final IdentifierFactory ids;
    /**
     * Input column count from the last describeColumns call; mapRows sizes its arrays from it, so
     * the two calls must see the same column layout.
     */
    private int size;

    CategoryMapper(IdentifierFactory ids) {
        // Without a factory, one from IdentifierFactories is used.
        this.ids = ids == null ? IdentifierFactories.create() : ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap out = RecordUtils.newColumnMap();
        for (String name : columns.names()) {
            // Columns whose names start with categoryvalue (any case) belong to the joined values
            // and are left out of the category record, though they still take their slots in the
            // mapped array.
            if (!name.toLowerCase().startsWith("categoryvalue")) {
                ColumnDef d = columns.get(name);
                out.put(name, new ColumnDef(d.getIndex(), name.equalsIgnoreCase("CategoryId") ? ValueType.IDENTIFIER : d.getType()));
            }
        }
        // The extras sit after every input column, value columns included; e.g. 6 input columns
        // put IsDeleted at 6, IsReadOnly at 7 and CategoryValues at 8.
        size = columns.names().size();
        out.put("IsDeleted", new ColumnDef(size, ValueType.BOOLEAN));
        out.put("IsReadOnly", new ColumnDef(size + 1, ValueType.BOOLEAN));
        out.put("CategoryValues", new ColumnDef(size + 2, ValueType.TABLE));
        return out;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        Object[] first = rows.get(0);
        // The array has size + 3 slots: the copied first row plus the three extras.
        Object[] out = new Object[size + 3];
        System.arraycopy(first, 0, out, 0, first.length);
        int categoryId = RecordUtils.toInt(first[columns.get("CategoryId").getIndex()]);
        out[columns.get("CategoryId").getIndex()] = ids.createIntIdentifier(categoryId);
        ColumnDef active = columns.get("IsActive");
        // IsDeleted is true only when an IsActive column exists and holds something other than 1;
        // with no IsActive column every category counts as not deleted.
        out[size] = Boolean.valueOf(active != null && RecordUtils.toInt(first[active.getIndex()]) != 1);
        out[size + 1] = Boolean.FALSE;
        DataList values = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            // The LEFT JOIN gives a null value id for a category with no values; such a row adds
            // nothing, so the list can be empty.
            Object valueId = row[columns.get("CategoryValueId").getIndex()];
            if (valueId != null) {
                DataMap value = new DataMap();
                // The value identifier pairs its own id with the category id, e.g. value 12 of
                // category 3 gives (12, 3).
                value.put("CategoryValueId", ids.createIntArrayIdentifier(RecordUtils.toInt(valueId), categoryId));
                value.put("CategoryId", ids.createIntIdentifier(categoryId));
                value.put("Name", (String) row[columns.get("CategoryValueName").getIndex()]);
                Object ext = row[columns.get("CategoryValueExtId").getIndex()];
                // A null external id becomes an empty string.
                value.put("CategoryValueExtId", ext == null ? "" : ext.toString());
                value.put("IsDeleted", Boolean.FALSE);
                values.add(value);
            }
        }
        out[size + 2] = values;
        return out;
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        int index = columns.get("CategoryId").getIndex();
        // Ids are compared as ints, so a group is a run of equal CategoryId in row order.
        return RecordUtils.toInt(previous[index]) != RecordUtils.toInt(next[index]);
    }
}
