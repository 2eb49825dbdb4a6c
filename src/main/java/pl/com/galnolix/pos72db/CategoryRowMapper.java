/*
 * Maps rows of the category-value query to records with a fixed nine-column layout. Raw rows are
 * grouped by CategoryValueId, so each value becomes one record. Four of the columns are constants
 * rather than data read from the row.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.ColumnDef;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactory;
import unnamed.ColumnMap;
import unnamed.RecordUtils;
import unnamed.GroupRowMapper;
import unnamed.ValueType;

class CategoryRowMapper implements GroupRowMapper {

    IdentifierFactory converter;

    CategoryRowMapper(IdentifierFactory converter) {
        this.converter = converter;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columnsDefinition) {
        ColumnMap columnNames = RecordUtils.newColumnMap();
        columnNames.put("CategoryValueId",
                DbConnectionFactory.column(0, ValueType.IDENTIFIER));
        columnNames.put("CategoryId",
                DbConnectionFactory.column(1, ValueType.IDENTIFIER));
        columnNames.put("IsDeleted",
                DbConnectionFactory.column(2, ValueType.BOOLEAN));
        columnNames.put("IsReadOnly",
                DbConnectionFactory.column(3, ValueType.BOOLEAN));
        columnNames.put("Name",
                DbConnectionFactory.column(4, ValueType.STRING));
        columnNames.put("IsChangeAllowed",
                DbConnectionFactory.column(5, ValueType.BOOLEAN));
        columnNames.put("Type",
                DbConnectionFactory.column(6, ValueType.INTEGER));
        columnNames.put("CategoryValueExtId",
                DbConnectionFactory.column(7, ValueType.STRING));
        columnNames.put("CategoryIdForMultiset",
                DbConnectionFactory.column(8, ValueType.INTEGER));
        return columnNames;
    }

    @Override
    public Object[] mapRows(ColumnMap layout, ArrayList<Object[]> objects) {
        Object[] arr = new Object[9];
        arr[0] = converter.createIntArrayIdentifier(RecordUtils.toInt(objects.get(0)[layout
                .get("CategoryValueId").getIndex()]), RecordUtils.toInt(objects.get(0)[layout
                .get("CategoryId").getIndex()]));
        // Parsing the string form requires the CategoryId value to print as an integer, or
        // Integer.parseInt throws NumberFormatException.
        arr[1] = converter.createIntIdentifier(Integer.parseInt(objects.get(0)[layout
                .get("CategoryId").getIndex()].toString()));
        arr[8] = Integer.parseInt(objects.get(0)[layout
                .get("CategoryId").getIndex()].toString());
        arr[2] = new Boolean(false);
        arr[3] = new Boolean(false);
        arr[4] = (String) objects.get(0)[layout.get("Name")
                .getIndex()];
        arr[5] = new Boolean(true);
        arr[6] = -1;
        // A null external id becomes an empty string.
        if (objects.get(0)[layout.get("CategoryValueExtId").getIndex()] != null) {
            arr[7] = objects.get(0)[layout.get("CategoryValueExtId").getIndex()].toString();
        } else {
            arr[7] = "";
        }
        return arr;
    }

    @Override
    public boolean isNewGroup(ColumnMap layout, Object[] arr1, Object[] arr2) {
        ColumnDef index = layout.get("CategoryValueId");
        if (RecordUtils.toInt(arr1[index.getIndex()]) != RecordUtils.toInt(arr2[index.getIndex()])) {
            return true;
        }
        return false;
    }
}
