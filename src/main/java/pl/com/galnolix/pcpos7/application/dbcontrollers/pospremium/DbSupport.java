/*
 * Collapses the product rows, one per barcode and ordered by product, into one product card per
 * product. describeColumns must run before mapRows, because it fills the copied list that fixes
 * which source columns become the card's leading fields. The category, product set and description
 * lists come from maps prepared before the query; the constructor regroups the descriptions by
 * product id. isNewGroup starts a new card whenever ProductId changes or is null.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import pl.com.galnolix.pos72db.ProductDescriptionRecord;
import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.GroupRowMapper;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Maps the product rows of ProductDbAccess (one row per barcode, ordered by product) to one product
 * card each: the product columns (ProductId, GroupId as ProductGroupId too, UnitNameId, VatRateId and
 * PackageId as identifiers, ProductType also as Type), Barcodes (Code, ProductId, IsDefault,
 * Multiplier, ProductName, PriceLevel), VatRate (VatRateId, Value, IsActive) when the rate columns
 * are read, and from the maps read beforehand Categories, ProductSet and ProductDescription.
 */
class DbSupport implements GroupRowMapper {

    /**
     * These columns are converted from ints to identifiers wherever they are copied; names are
     * matched ignoring case.
     */
    static final String[] ID_COLUMNS = {"ProductId", "GroupId", "UnitNameId", "VatRateId", "PackageId"};
    // barcode field -> its column in the two query forms (B-prefixed, or plain in the full read)
    static final String[][] BARCODE_COLUMNS = {{"Code", "BCode", "Code"}, {"IsDefault", "BIsDefault", "IsDefault"},
        {"Multiplier", "BMultiplier", "Multiplier"}, {"ProductName", "BProductName", "BarcodeProductName"},
        {"PriceLevel", "BPriceLevel", "BarcodePriceLevel"}};

    final IdentifierFactory ids;
    private final HashMap<String, DataList> categories;
    private final HashMap<String, DataList> productSets;
    /**
     * Keyed by product id and filled by the constructor from descriptionMap.
     */
    private final HashMap<String, DataList> descriptions = new HashMap<String, DataList>();
    /**
     * Names of the source columns kept as product fields, in output order. describeColumns sets it
     * and mapRows reads it.
     */
    private ArrayList<String> copied;

    DbSupport(IdentifierFactory ids, boolean withStock, StockCache stockCache, DbConnection3 connection,
            HashMap<String, DataList> categories, HashMap<String, DataList> productSets, boolean withPrices,
            boolean withPendingAndActive, boolean withDetails, HashMap<String, ProductDescriptionRecord> descriptionMap) {
        this.ids = ids != null ? ids : PremiumRegistry.getDialect();
        this.categories = categories;
        this.productSets = productSets;
        // A key must contain a colon, and the part before the first colon is taken as the product
        // id; a key without a colon makes substring throw. For example, the keys 12:a and 12:b
        // both go into the list for 12.
        if (descriptionMap != null) {
            for (Map.Entry<String, ProductDescriptionRecord> e : descriptionMap.entrySet()) {
                String product = e.getKey().substring(0, e.getKey().indexOf(':'));
                DataList list = descriptions.get(product);
                if (list == null) {
                    list = new DataList(ValueType.STRUCT);
                    descriptions.put(product, list);
                }
                list.add(e.getValue().toRecord());
            }
        }
    }

    /**
     * Barcode columns in either naming are left out of the product fields, because they vary per
     * row.
     */
    private static boolean isBarcodeColumn(String name) {
        for (String[] b : BARCODE_COLUMNS) {
            if (b[1].equalsIgnoreCase(name) || b[2].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isId(String name) {
        for (String c : ID_COLUMNS) {
            if (c.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ColumnMap describeColumns(ColumnMap columns) {
        ColumnMap result = RecordUtils.newColumnMap();
        copied = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        for (String n : columns.names()) {
            // Duplicate names are dropped ignoring case, and the first occurrence wins, so a
            // product column that appears twice in the query is copied once.
            if (!isBarcodeColumn(n) && seen.add(n.toLowerCase())) {
                copied.add(n);
                result.put(n, new ColumnDef(copied.size() - 1, isId(n) ? ValueType.IDENTIFIER : columns.get(n).getType()));
            }
        }
        // Seven extra fields follow the copied columns, in the same order mapRows fills slots n to
        // n+6.
        int i = copied.size();
        result.put("ProductGroupId", new ColumnDef(i++, ValueType.IDENTIFIER));
        result.put("Type", new ColumnDef(i++, ValueType.INTEGER));
        result.put("Barcodes", new ColumnDef(i++, ValueType.TABLE));
        result.put("VatRate", new ColumnDef(i++, ValueType.STRUCT));
        result.put("Categories", new ColumnDef(i++, ValueType.TABLE));
        result.put("ProductSet", new ColumnDef(i++, ValueType.TABLE));
        result.put("ProductDescription", new ColumnDef(i++, ValueType.TABLE));
        return result;
    }

    @Override
    public Object[] mapRows(ColumnMap columns, ArrayList<Object[]> rows) {
        Object[] first = rows.get(0);
        int n = copied.size();
        // Example: with 20 copied columns the card has 27 slots, and Barcodes is at slot 22.
        Object[] result = new Object[n + 7];
        for (int i = 0; i < n; i++) {
            Object v = first[columns.get(copied.get(i)).getIndex()];
            // Null ids stay null rather than becoming identifiers.
            result[i] = v != null && isId(copied.get(i)) ? ids.createIntIdentifier(RecordUtils.toInt(v)) : v;
        }
        Object product = RowCopyMapper.value(columns, first, "ProductId");
        // The product id as a decimal string is the key for the three prepared maps, such as 12
        // for product 12.
        String key = product == null ? "" : Integer.toString(RecordUtils.toInt(product));
        Object group = RowCopyMapper.value(columns, first, "GroupId");
        result[n] = group == null ? null : ids.createIntIdentifier(RecordUtils.toInt(group));
        result[n + 1] = RowCopyMapper.value(columns, first, "ProductType");
        DataList barcodes = new DataList(ValueType.STRUCT);
        for (Object[] row : rows) {
            DataMap barcode = new DataMap();
            for (String[] b : BARCODE_COLUMNS) {
                // For each barcode field the first-choice column wins when it has a value;
                // otherwise the alternate column is used.
                Object v = RowCopyMapper.value(columns, row, b[1]);
                barcode.put(b[0], v != null ? v : RowCopyMapper.value(columns, row, b[2]));
            }
            // Rows without a barcode code add nothing, so a product with no barcodes gets an empty
            // Barcodes list.
            if (barcode.getValue("Code") != null) {
                barcode.put("ProductId", product == null ? null : ids.createIntIdentifier(RecordUtils.toInt(product)));
                barcodes.add(barcode);
            }
        }
        result[n + 2] = barcodes;
        Object vatRate = RowCopyMapper.value(columns, first, "VatRateId");
        // VatRate is built only when VatRateId is present; otherwise its slot stays null.
        if (vatRate != null) {
            DataMap vat = new DataMap();
            vat.put("VatRateId", ids.createIntIdentifier(RecordUtils.toInt(vatRate)));
            Object value = RowCopyMapper.value(columns, first, "VRValue");
            // Value falls back from VRValue to Value, and IsActive falls back from VRIsActive to
            // VRIsActivate.
            vat.put("Value", value != null ? value : RowCopyMapper.value(columns, first, "Value"));
            Object active = RowCopyMapper.value(columns, first, "VRIsActive");
            vat.put("IsActive", active != null ? active : RowCopyMapper.value(columns, first, "VRIsActivate"));
            result[n + 3] = vat;
        }
        result[n + 4] = list(categories, key);
        result[n + 5] = list(productSets, key);
        result[n + 6] = list(descriptions, key);
        return result;
    }

    /**
     * A missing map or key gives a new empty list, so a card never has a null table.
     */
    private static DataList list(HashMap<String, DataList> map, String key) {
        DataList l = map == null ? null : map.get(key);
        return l != null ? l : new DataList(ValueType.STRUCT);
    }

    @Override
    public boolean isNewGroup(ColumnMap columns, Object[] previous, Object[] next) {
        // A null ProductId on either side starts a new card, so each row without a product id
        // becomes a card of its own.
        int i = columns.get("ProductId").getIndex();
        return previous[i] == null || next[i] == null || RecordUtils.toInt(previous[i]) != RecordUtils.toInt(next[i]);
    }
}
