/*
 * Widens each result row: source columns keep their positions, DocId follows at index size, and
 * then alias columns follow for each source name whose target name is missing. describeColumns
 * must run before mapRow because it sets size, which mapRow uses for both copying and slot
 * numbering. Both methods walk ALIASES in the same order and apply the same test, so the alias
 * slots line up. For example, with a source width of 10 and only Type and DocNr present, DocId
 * goes to 10, DocumentType to 11 and DocNumber to 12. The output array has 17 slots, and slots 13
 * to 16 stay null.
 */
package unnamed;

import java.util.List;

/**
 * Maps a Receipt row (optionally joined with DocExt) to a document record: every column as it
 * comes, plus DocId (PosId and ReceiptId as one id), DocumentType (Type), DocNumber (DocNr),
 * CreationDateTime (Creation), WarehouseId (StoreId), TotalRetailBrutto/Netto (TotalBrutto/Netto; as ReceiptRowMapper) and
 * ExternalId "" when the row has none.
 */
class DocumentRowMapper implements QueryOptions {

    private static final String[][] ALIASES = {{"DocumentType", "Type"}, {"DocNumber", "DocNr"},
        {"CreationDateTime", "Creation"}, {"WarehouseId", "StoreId"}, {"TotalRetailBrutto", "TotalBrutto"},
        {"TotalRetailNetto", "TotalNetto"}};

    private final IdentifierFactory ids;
    /**
     * size is the width of the source row, recorded by describeColumns and relied on by mapRow.
     */
    private int size;

    DocumentRowMapper(IdentifierFactory ids, DbConnection3 conn) {
        this.ids = ids;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap to = RecordUtils.newColumnMap();
        List<String> names = columns.names();
        for (String name : names) {
            to.put(name, columns.get(name));
        }
        size = columns.width();
        int n = size;
        to.put("DocId", new ColumnDef(n++, ValueType.IDENTIFIER));
        for (String[] alias : ALIASES) {
            if (columns.has(alias[1]) && !columns.has(alias[0])) {
                to.put(alias[0], new ColumnDef(n++, columns.get(alias[1]).getType()));
            }
        }
        return to;
    }

    @Override
    public Object[] mapRow(ColumnMap columns, Object[] row) {
        Object[] out = new Object[size + 1 + ALIASES.length];
        // Math.min guards against a row shorter than the described width; the missing columns stay
        // null.
        System.arraycopy(row, 0, out, 0, Math.min(row.length, size));
        ColumnDef pos = columns.get("PosId");
        ColumnDef receipt = columns.get("ReceiptId");
        // DocId is set only when both PosId and ReceiptId exist and hold values; otherwise its
        // slot stays null.
        if (pos != null && receipt != null && row[pos.getIndex()] != null && row[receipt.getIndex()] != null) {
            out[size] = ids.createIntArrayIdentifier(RecordUtils.toInt(row[pos.getIndex()]), RecordUtils.toInt(row[receipt.getIndex()]));
        }
        ColumnDef ext = columns.get("ExternalId");
        // This writes into the copied part of out, so it applies only when ExternalId lies within
        // the source width.
        if (ext != null && out[ext.getIndex()] == null) {
            out[ext.getIndex()] = ""; // no external id: empty text (buildDocumentRecord tests its length)
        }
        int n = size + 1;
        for (String[] alias : ALIASES) {
            if (columns.has(alias[1]) && !columns.has(alias[0])) {
                out[n++] = row[columns.get(alias[1]).getIndex()];
            }
        }
        return out;
    }
}
