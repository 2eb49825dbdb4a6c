/*
 * Passes query rows through at their own width plus two extra slots: the slot at the old width
 * holds StockQuantity and the one after it holds VatRateTaxFree. describeColumns must run before
 * mapRow, because it records the row width that mapRow uses to size the output and place those
 * slots. mapRow may also replace the numeric item id with a composite identifier.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

/**
 * Receipt item rows, every column as it comes. With an id factory, ReceiptItemId becomes the
 * item's full id (PosId, ReceiptId, ReceiptItemId), and with stock quantities (by ReceiptItemId)
 * the row gets StockQuantity; a line's Quantity, OriginalQuantity and VatRate are also read as
 * CorrectedDeliveryQuantity, OriginalDeliveryQuantity, VatRateValue and VatRateTaxFree.
 */
class ReceiptItemRowMapper implements QueryOptions {

    private final IdentifierFactory ids;
    /**
     * Keyed by the Integer receipt item id; its values go into the StockQuantity slot.
     */
    private final HashMap stockQuantities;
    /**
     * The column count of the source rows, set by describeColumns and read by mapRow.
     */
    private int size;

    ReceiptItemRowMapper() {
        // Without ids or stock quantities, only the VAT columns and the quantity aliases are
        // added.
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
            // The item id column is retyped as an identifier only when an id factory is present.
            boolean isItemId = ids != null && name.equalsIgnoreCase("ReceiptItemId");
            to.put(name, isItemId ? new ColumnDef(def.getIndex(), ValueType.IDENTIFIER) : def);
        }
        // a document line's quantities and VAT rate under the names of its record (as saved): Quantity, DocItemExt's
        // OriginalQuantity, VatRate (-1: tax-free)
        if (columns.has("Quantity") && columns.has("OriginalQuantity")) {
            // The aliases reuse the original column definitions, so they read the same slots and
            // mapRow fills nothing for them.
            to.put("CorrectedDeliveryQuantity", columns.get("Quantity"));
            to.put("OriginalDeliveryQuantity", columns.get("OriginalQuantity"));
        }
        size = columns.width();
        if (columns.has("VatRate")) {
            to.put("VatRateValue", columns.get("VatRate"));
            // Points one past the StockQuantity slot; mapRow fills it.
            to.put("VatRateTaxFree", new ColumnDef(size + 1, ValueType.INTEGER));
        }
        // Added only when the query has no StockQuantity column of its own; it is typed as text.
        if (stockQuantities != null && !columns.has("StockQuantity")) {
            to.put("StockQuantity", new ColumnDef(size, ValueType.STRING));
        }
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = new Object[size + 2];
        System.arraycopy(row, 0, out, 0, Math.min(row.length, size));
        ColumnDef vat = columns.get("VatRate");
        if (vat != null && row[vat.getIndex()] != null) {
            // 1 when VatRate is -1 (tax-free), else 0; a null VatRate leaves the slot null.
            out[size + 1] = Integer.valueOf(RecordUtils.toInt(row[vat.getIndex()]) == -1 ? 1 : 0);
        }
        ColumnDef item = columns.get("ReceiptItemId");
        // Without an item id nothing more is added: neither a stock quantity nor a composite id.
        if (item == null || row[item.getIndex()] == null) {
            return out;
        }
        Object itemId = row[item.getIndex()];
        if (stockQuantities != null && !columns.has("StockQuantity")) {
            // Looked up by the raw numeric id, e.g. item 7 reads stockQuantities.get(7); a missing
            // key leaves null.
            out[size] = stockQuantities.get(Integer.valueOf(RecordUtils.toInt(itemId)));
        }
        ColumnDef pos = columns.get("PosId");
        ColumnDef receipt = columns.get("ReceiptId");
        if (ids != null && pos != null && receipt != null) {
            // Replaces the numeric id with {PosId, ReceiptId, ReceiptItemId}, e.g. {3, 120, 7};
            // without PosId or ReceiptId the numeric id stays.
            out[item.getIndex()] = ids.createIntArrayIdentifier(new int[] {RecordUtils.toInt(row[pos.getIndex()]),
                RecordUtils.toInt(row[receipt.getIndex()]), RecordUtils.toInt(itemId)});
        }
        return out;
    }
}
