/*
 * Maps changed-product rows that a grouping reader passes as consecutive runs. isNewGroup decides
 * where one run ends. mapRows builds one record from the first row of the run, plus a barcode list
 * built from every row when the query joined Barcode. The input must be ordered by ProductId, or
 * rows of one product are split into several records.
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
 * Maps changed-product rows (ReadTime, ExternalId, ProductId, IsActive, ordered by ProductId) to
 * records with ProductId as identifier. Where the query joins Barcode (columns BCode, BIsDefault,
 * BMultiplier, BProductName, BPriceLevel), "compressed" puts the rows of one product into one
 * record with the list Barcodes (Code, IsDefault, Multiplier, ProductName, PriceLevel); otherwise
 * every row is a record of its own, its barcode as a one-element list.
 */
class ProductChangeMapper implements GroupRowMapper {

    /**
     * Each name is read from the column named "B" plus the name, and written under the name
     * itself.
     */
    private static final String[] BARCODE_FIELDS = {"Code", "IsDefault", "Multiplier", "ProductName", "PriceLevel"};

    private final IdentifierFactory ids;
    private final boolean compressed;

    ProductChangeMapper(IdentifierFactory ids, boolean compressed) {
        // A null factory falls back to the registered dialect, so callers may pass null.
        this.ids = ids != null ? ids : PremiumRegistry.getDialect();
        this.compressed = compressed;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        result.put("ReadTime", new ColumnDef(0, ValueType.DATE));
        result.put("ExternalId", new ColumnDef(1, ValueType.STRING));
        result.put("ProductId", new ColumnDef(2, ValueType.IDENTIFIER));
        result.put("IsActive", new ColumnDef(3, ValueType.BOOLEAN));
        // The Barcodes field exists only when the query has BCode. mapRows tests the same column,
        // so the two methods stay consistent.
        if (columns.get("BCode") != null) {
            result.put("Barcodes", new ColumnDef(4, ValueType.TABLE));
        }
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        // The product fields come from the first row only. The grouping reader must never pass an
        // empty run.
        Object[] first = rows.get(0);
        Object active = first[columns.get("IsActive").getIndex()];
        Object product = first[columns.get("ProductId").getIndex()];
        // The array has 5 fields with a barcode join and 4 without, matching describeColumns.
        Object[] result = new Object[columns.get("BCode") != null ? 5 : 4];
        result[0] = first[columns.get("ReadTime").getIndex()];
        result[1] = first[columns.get("ExternalId").getIndex()];
        // A null ProductId stays null instead of being converted.
        result[2] = product == null ? null : ids.createIntIdentifier(RecordUtils.toInt(product));
        // Accepts either a Boolean or a number. For example, 0 gives false, 2 gives true, and null
        // stays null.
        result[3] = active == null ? null : Boolean.valueOf(active instanceof Boolean ? (Boolean) active : RecordUtils.toInt(active) != 0);
        if (result.length == 5) {
            // Every row of the run adds one barcode, so in uncompressed mode the list always has
            // exactly one element.
            DataList barcodes = new DataList(ValueType.STRUCT);
            for (Object[] row : rows) {
                DataMap barcode = new DataMap();
                for (String field : BARCODE_FIELDS) {
                    ColumnDef def = columns.get("B" + field);
                    // A barcode column missing from the query is left out of the map instead of
                    // being stored as null.
                    if (def != null) {
                        barcode.put(field, row[def.getIndex()]);
                    }
                }
                barcodes.add(barcode);
            }
            result[4] = barcodes;
        }
        return result;
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        // Uncompressed mode starts a record at every row.
        if (!compressed) {
            return true;
        }
        int i = columns.get("ProductId").getIndex();
        // Ids are compared as ints. For example, rows with ProductId 7, 7, 9 form the groups {7,
        // 7} and {9}.
        return RecordUtils.toInt(previous[i]) != RecordUtils.toInt(next[i]);
    }
}
