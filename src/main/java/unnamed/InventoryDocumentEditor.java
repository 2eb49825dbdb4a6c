/*
 * Ties one inventory Document to the Products queries that supply its lines and to an optional
 * view callback. Tasks read products through productService, build lines with Document.newLine,
 * append them with addLine and then call refreshView; loading is the flag they share with readers
 * on other threads. Document keeps its lines in order with 1-based ordinals and caches three
 * totals that only recalculate refreshes. Products turns every request into SQL over the
 * DbConnection3, gathers the rows into lists or maps and rethrows DbException as
 * ProductLookupException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The editor model of an inventory (remanent) document: its lines, the product queries that fill
 * them (pos72 Product, Barcode, Stock, LotStore, UnitName, VatRate) and the view it refreshes. The
 * Remanent*Task classes fill, import and merge its lines.
 */
public class InventoryDocumentEditor {

    /**
     * These fields are package-private, so other classes in this package reach the document,
     * queries and settings directly.
     */
    final Document document;
    final Products productService;
    final Settings settings;
    final Context context;
    final Logger logger;
    /**
     * May be null, and refreshView then does nothing.
     */
    private final Runnable view;
    // set while a task adds lines
    volatile boolean loading;

    // documentType: 1 an undocumented inventory (quantities only), any other also carries purchase prices
    public InventoryDocumentEditor(Products productService, Integer documentType, Settings settings, Context context,
            Logger logger, Runnable view) {
        // The editor creates and owns its Document; getDocument and lineModel both return this
        // same instance.
        this.document = new Document(documentType);
        this.productService = productService;
        this.settings = settings;
        this.context = context;
        this.logger = logger;
        this.view = view;
    }

    public Document getDocument() {
        return document;
    }

    public boolean isLoading() {
        return loading;
    }

    // the products an inventory may list (all products)
    List<ProductRef2> productCount() throws ProductLookupException {
        // Returns the whole id list from one query over Product, with no filter on activity or
        // stock.
        return productService.getProductIds();
    }

    // the table model of the lines: the document itself
    Document lineModel() {
        return document;
    }

    void refreshView() {
        if (view != null) {
            view.run();
        }
    }

    // the scale initial quantities are rounded to
    public static class Settings {
        private final int quantityScale;

        public Settings(int quantityScale) {
            this.quantityScale = quantityScale;
        }

        public int getQuantityScale() {
            return quantityScale;
        }
    }

    // the scale prices are rounded to
    public static class Context {
        private final int priceScale;

        public Context(int priceScale) {
            this.priceScale = priceScale;
        }

        public int getPriceScale() {
            return priceScale;
        }
    }

    /**
     * The lines of the inventory and its totals: initial (stock) and final (counted) quantity and the
     * value of the difference. With auto-recalculation off, adding lines leaves the totals alone.
     */
    public static class Document {
        private final Integer documentType;
        private final ArrayList<DocumentLineEditor> lines = new ArrayList<DocumentLineEditor>();
        private boolean autoRecalculate = true;
        /**
         * Totals change only in recalculate. After an addLine without recalculation, a deferred
         * removeLine, setEnabled or an edit to a line, they stay stale until recalculate runs.
         */
        private Amount totalInitial = AmountFactory.ZERO;
        private Amount totalFinal = AmountFactory.ZERO;
        private Amount totalDifferenceValue = AmountFactory.ZERO;

        Document(Integer documentType) {
            this.documentType = documentType;
        }

        public Integer getDocumentType() {
            return documentType;
        }

        public DocumentLineEditor newLine() {
            // The new line is not part of the document until it is passed to addLine.
            return new DocumentLineEditor();
        }

        // adds the line at the end with the next number; recalculate: the totals at once (when on)
        public void addLine(DocumentLineEditor line, boolean recalculate) {
            lines.add(line);
            line.ordinal = lines.size();
            // Both the caller's flag and autoRecalculate must be true; if either is false, the
            // totals stay as they were.
            if (recalculate && autoRecalculate) {
                recalculate();
            }
        }

        // removes line i; deferred: the caller renumbers and recalculates afterwards
        public void removeLine(int index, boolean deferred) {
            // Later lines shift down one index; an index out of range throws
            // IndexOutOfBoundsException before anything changes.
            lines.remove(index);
            // The non-deferred path recalculates even when autoRecalculate is off.
            if (!deferred) {
                renumber();
                recalculate();
            }
        }

        public int getLineCount() {
            return lines.size();
        }

        public DocumentLineEditor getLine(int index) {
            return lines.get(index);
        }

        public boolean isEnabled(int index) {
            return lines.get(index).enabled;
        }

        public void setEnabled(int index, boolean enabled) {
            // Does not recalculate; a toggled line counts in the totals only after the next
            // recalculate.
            lines.get(index).enabled = enabled;
        }

        public SaleLine getSaleLine(int index) {
            // Returns the line editor itself, seen through its SaleLine type.
            return lines.get(index);
        }

        // the counted quantity of line i
        public Amount getQuantity(int index) {
            return lines.get(index).getFinalQuantity();
        }

        public int getOrdinal(int index) {
            return lines.get(index).ordinal;
        }

        public void renumber() {
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).ordinal = i + 1;
            }
        }

        public void setAutoRecalculate(boolean autoRecalculate) {
            // Switching back on does not recalculate by itself.
            this.autoRecalculate = autoRecalculate;
        }

        // the totals over the enabled lines
        public void recalculate() {
            // Sums go into locals and are assigned together at the end, and an empty list gives
            // three zeros. For example, enabled lines with initial 5 and 3 and counted 4 and 3
            // give totals 8 and 7; a disabled third line adds nothing.
            Amount initial = AmountFactory.ZERO;
            Amount counted = AmountFactory.ZERO;
            Amount value = AmountFactory.ZERO;
            for (DocumentLineEditor line : lines) {
                if (line.enabled) {
                    initial = initial.add(line.getInitialQuantity());
                    counted = counted.add(line.getFinalQuantity());
                    value = value.add(line.getDifferenceValue());
                }
            }
            totalInitial = initial;
            totalFinal = counted;
            totalDifferenceValue = value;
        }

        public Amount getTotalInitial() {
            return totalInitial;
        }

        public Amount getTotalFinal() {
            return totalFinal;
        }

        public Amount getTotalDifferenceValue() {
            return totalDifferenceValue;
        }
    }

    /**
     * Product queries of the inventory over one pos72 session. A product record holds productid,
     * producttype, name, defaultbarcode, unit, purchaseprice, vatrate, isactive and Quantity (the
     * stock of all stores; null without a stock row).
     */
    public static class Products {
        /**
         * Correlated subqueries give one row per product. MIN picks one code when several barcodes
         * are marked default. SUM adds the stock of every store and is NULL when there is no Stock
         * row. The LEFT JOINs keep products without a VAT rate or unit. The query has no WHERE of
         * its own, so callers append one or wrap it.
         */
        private static final String PRODUCT = "SELECT p.ProductId AS productid, p.ProductType AS producttype,"
                + " p.Name AS name, p.PricePurchaseNetto AS purchaseprice, p.IsActive AS isactive, v.[Value] AS vatrate,"
                + " u.Name AS unit, (SELECT MIN(b.Code) FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1)"
                + " AS defaultbarcode, (SELECT SUM(s.Quantity) FROM Stock s WHERE s.ProductId = p.ProductId) AS Quantity"
                + " FROM Product p LEFT JOIN VatRate v ON v.VatRateId = p.VatRateId"
                + " LEFT JOIN UnitName u ON u.UnitNameId = p.UnitNameId";

        private final DbConnection3 db;
        /**
         * Turns refs into the int ProductId values bound as query parameters.
         */
        private final IdentifierFactory ids = IdentifierFactories.create();

        public Products(DbConnection3 db) {
            this.db = db;
        }

        List<ProductRef2> getProductIds() throws ProductLookupException {
            ArrayList<ProductRef2> refs = new ArrayList<ProductRef2>();
            for (DataRecord rec : read("SELECT ProductId FROM Product", null)) {
                refs.add(rec.getRef("ProductId"));
            }
            return refs;
        }

        // the products with that barcode; ProductLookupException when there is none
        ProductRef2[] findRefs(String barcode) throws ProductLookupException {
            // DISTINCT drops a product listed twice under the code; several products that share
            // one code all come back.
            List<DataRecord> rows = read("SELECT DISTINCT ProductId FROM Barcode WHERE Code = ?", params(barcode));
            if (rows.isEmpty()) {
                throw new ProductLookupException("Brak towaru o kodzie " + barcode);
            }
            ProductRef2[] refs = new ProductRef2[rows.size()];
            for (int i = 0; i < refs.length; i++) {
                refs[i] = rows.get(i).getRef("ProductId");
            }
            return refs;
        }

        // the products whose index (Indeks) is the code; ProductLookupException when there is none
        DataRecord[] findRecords(String code) throws ProductLookupException {
            List<DataRecord> rows = read(PRODUCT + " WHERE p.Indeks = ?", params(code));
            if (rows.isEmpty()) {
                throw new ProductLookupException("Brak towaru o indeksie " + code);
            }
            return rows.toArray(new DataRecord[rows.size()]);
        }

        public DataRecord getProduct(ProductRef2 product) throws ProductLookupException {
            // Only the first row is returned, should the id match more than one.
            List<DataRecord> rows = read(PRODUCT + " WHERE p.ProductId = ?", params(Integer.valueOf(ids.getIntValue(product))));
            if (rows.isEmpty()) {
                throw new ProductLookupException("Brak towaru " + product.asString());
            }
            return rows.get(0);
        }

        // the product records by product id
        HashMap<Integer, DataRecord> getStockRecords(ProductRef2[] products) throws ProductLookupException {
            HashMap<Integer, DataRecord> byId = new HashMap<Integer, DataRecord>();
            // Both flags are true, so no row is filtered; a later record with the same productid
            // replaces an earlier one.
            for (DataRecord rec : getProducts(products, true, true)) {
                byId.put(rec.getInteger("productid"), rec);
            }
            return byId;
        }

        // the given products (all when null); withZeroStock / withInactive: include those too
        List<DataRecord> getProducts(ProductRef2[] products, boolean withZeroStock, boolean withInactive)
                throws ProductLookupException {
            ArrayList<Object> params = new ArrayList<Object>();
            // Wrapping PRODUCT as the derived table x lets the filters use its aliases (productid,
            // Quantity, isactive), and "1 = 1" lets every filter begin with AND.
            StringBuilder sql = new StringBuilder("SELECT * FROM (" + PRODUCT + ") x WHERE 1 = 1");
            if (products != null) {
                sql.append(" AND productid IN (").append(placeholders(products.length)).append(")");
                for (ProductRef2 ref : products) {
                    // Each parameter's index is the list size plus one, so they run from 1 to n in
                    // the order of the placeholders.
                    params.add(DbConnectionFactory.param(params.size() + 1, Integer.valueOf(ids.getIntValue(ref))));
                }
            }
            if (!withZeroStock) {
                // NULL <> 0 is not true in SQL, so this drops products with no Stock row as well
                // as those at zero.
                sql.append(" AND Quantity <> 0");
            }
            if (!withInactive) {
                sql.append(" AND isactive = 1");
            }
            // An empty array means no products and returns at once, without sending an empty IN ()
            // list; null, by contrast, means all products.
            if (products != null && products.length == 0) {
                return new ArrayList<DataRecord>();
            }
            return read(sql.toString(), params);
        }

        // the open lots (Remaining > 0) of the products (all when null) by product id text: LotNr, AvailableQuantity
        HashMap<String, RecordList> getLots(ProductRef2[] products) throws ProductLookupException {
            ArrayList<Object> params = new ArrayList<Object>();
            // A NULL Reserved counts as 0: Remaining 10 with Reserved NULL gives 10, and with
            // Reserved 4 gives 6. Only Remaining is tested, so the available figure may be zero or
            // below.
            String sql = "SELECT ProductId, LotNr, Remaining - COALESCE(Reserved, 0) AS AvailableQuantity FROM LotStore"
                    + " WHERE Remaining > 0";
            // Unlike getProducts, an empty array here adds no filter and returns the lots of every
            // product.
            if (products != null && products.length > 0) {
                sql += " AND ProductId IN (" + placeholders(products.length) + ")";
                for (ProductRef2 ref : products) {
                    params.add(DbConnectionFactory.param(params.size() + 1, Integer.valueOf(ids.getIntValue(ref))));
                }
            }
            HashMap<String, RecordList> lots = new HashMap<String, RecordList>();
            // ORDER BY LotId keeps each product's lots in that order within its list; the key is
            // the ref's asString text.
            for (DataRecord rec : read(sql + " ORDER BY LotId", params)) {
                String key = rec.getRef("ProductId").asString();
                if (!lots.containsKey(key)) {
                    lots.put(key, new DataList(ValueType.STRUCT));
                }
                lots.get(key).add(rec);
            }
            return lots;
        }

        // the stock quantity of each barcode given that has a product with stock
        HashMap<String, Amount> getStockQuantities(String[] barcodes) throws ProductLookupException {
            HashMap<String, Amount> quantities = new HashMap<String, Amount>();
            for (String code : barcodes) {
                // Runs one query per barcode, summing stock over every product that carries that
                // code. SUM without GROUP BY returns a row even when nothing matches, with
                // Quantity NULL. So the hasValue test, not the row count, decides whether the code
                // enters the map.
                List<DataRecord> rows = read("SELECT SUM(s.Quantity) AS Quantity FROM Barcode b JOIN Stock s"
                        + " ON s.ProductId = b.ProductId WHERE b.Code = ?", params(code));
                if (!rows.isEmpty() && rows.get(0).hasValue("Quantity")) {
                    quantities.put(code, AmountFactory.of(rows.get(0).getValue("Quantity")));
                }
            }
            return quantities;
        }

        private static String placeholders(int n) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // n = 3 gives "?, ?, ?"; n = 0 gives an empty string.
                s.append(i == 0 ? "?" : ", ?");
            }
            return s.toString();
        }

        private static ArrayList<Object> params(Object value) {
            ArrayList<Object> params = new ArrayList<Object>();
            params.add(DbConnectionFactory.param(1, value));
            return params;
        }

        private List<DataRecord> read(String sql, List<?> params) throws ProductLookupException {
            ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
            try {
                RecordCursor rc = DbConnectionFactory.query(db, sql, params, null, false);
                while (rc.hasNext()) {
                    rows.add(rc.nextRecord());
                }
                rc.close();
            } catch (DbException e) {
                // Any DbException from the query or the cursor becomes a ProductLookupException
                // with the same message and the original as its cause.
                throw new ProductLookupException(e.getMessage(), e);
            }
            return rows;
        }
    }
}
