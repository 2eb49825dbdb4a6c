package unnamed;

import java.util.HashMap;
import java.util.List;

/**
 * Receipt item rows, every column as it comes. With an id factory, ReceiptItemId becomes the
 * item's full id (PosId, ReceiptId, ReceiptItemId), and with stock quantities (by ReceiptItemId)
 * the row gets StockQuantity; a line's Quantity and OriginalQuantity are also read as
 * CorrectedDeliveryQuantity and OriginalDeliveryQuantity.
 */
class ReceiptItemRowMapper implements QueryOptions {

    private final IdentifierFactory ids;
    private final HashMap stockQuantities;
    private int size;

    ReceiptItemRowMapper() {
        this(null, 0, false, false, false, null, null);
    }

    ReceiptItemRowMapper(IdentifierFactory ids, int documentType, boolean withExtTypes, boolean withNames, boolean withLabels,
            DbConnection3 conn, HashMap stockQuantities) {
        this.ids = ids;
        this.stockQuantities = stockQuantities;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap to = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (String name : names) {
            ColumnDef def = columns.get(name);
            boolean isItemId = ids != null && name.equalsIgnoreCase("ReceiptItemId");
            to.put(name, isItemId ? new ColumnDef(def.getIndex(), ValueType.IDENTIFIER) : def);
        }
        // a document line's quantities under the names of its record (as saved): Quantity and DocItemExt's OriginalQuantity
        if (columns.has("Quantity") && columns.has("OriginalQuantity")) {
            to.put("CorrectedDeliveryQuantity", columns.get("Quantity"));
            to.put("OriginalDeliveryQuantity", columns.get("OriginalQuantity"));
        }
        size = columns.width();
        if (stockQuantities != null && !columns.has("StockQuantity")) {
            to.put("StockQuantity", new ColumnDef(size, ValueType.STRING));
        }
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = new Object[size + 1];
        System.arraycopy(row, 0, out, 0, Math.min(row.length, size));
        ColumnDef item = columns.get("ReceiptItemId");
        if (item == null || row[item.getIndex()] == null) {
            return out;
        }
        Object itemId = row[item.getIndex()];
        if (stockQuantities != null && !columns.has("StockQuantity")) {
            out[size] = stockQuantities.get(Integer.valueOf(RecordUtils.toInt(itemId)));
        }
        ColumnDef pos = columns.get("PosId");
        ColumnDef receipt = columns.get("ReceiptId");
        if (ids != null && pos != null && receipt != null) {
            out[item.getIndex()] = ids.createIntArrayIdentifier(new int[] {RecordUtils.toInt(row[pos.getIndex()]),
                RecordUtils.toInt(row[receipt.getIndex()]), RecordUtils.toInt(itemId)});
        }
        return out;
    }
}
