/*
 * Describes a table type for monitoring: a table, its extension table, and three lists of column
 * ids, extension ids and extension id values. It gives them out in two ways, as fields of a data
 * record and as one "Key=value;..." text, and both join each list with commas. The lists are
 * stored as given, so later changes to them show up in both outputs.
 */
package unnamed;

import java.util.ArrayList;

// Table type: a table, its extension table, the id columns and the extension ids with their values.
public class TypeWithIdsImpl extends TypeDescriptorBase {

    private final String table;
    private final String extTable;
    private final ArrayList<String> columnIds;
    private final ArrayList<String> extensionIds;
    private final ArrayList<String> extensionIdValues;

    public TypeWithIdsImpl(int typeId, String table, String extTable, ArrayList<String> columnIds,
            ArrayList<String> extensionIds, ArrayList<String> extensionIdValues) {
        super(typeId, TypeKind.TableType);
        this.table = table;
        this.extTable = extTable;
        this.columnIds = columnIds;
        this.extensionIds = extensionIds;
        this.extensionIdValues = extensionIdValues;
    }

    // Fields in the "Key=value;..." form that MonitoringFactory.parseType reads.
    @Override
    public DataRecord toDataRecord() {
        DataMap record = newRecord();
        record.put("Table", table);
        record.put("ExtTable", extTable);
        // A list is joined with commas: ["A","B"] gives "A,B", and an empty list gives an empty
        // string.
        record.put("ColId", String.join(",", columnIds));
        record.put("ExtId", String.join(",", extensionIds));
        record.put("ExtIdVal", String.join(",", extensionIdValues));
        return record;
    }

    @Override
    public String describe(DescribeContext context) {
        // The keys come in the order Table, ExtTable, ColId, ExtId, ExtIdVal; Java string
        // concatenation prints a null table name as "null".
        return "Table=" + table + ";ExtTable=" + extTable + ";ColId=" + String.join(",", columnIds)
                + ";ExtId=" + String.join(",", extensionIds) + ";ExtIdVal=" + String.join(",", extensionIdValues);
    }

    @Override
    public String toString() {
        // Only the table name, so two types on the same table print alike.
        return table;
    }
}
