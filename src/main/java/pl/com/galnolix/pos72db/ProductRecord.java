/*
 * Wraps a product card on RowEntity. Typed setters and getters map onto Product columns, a
 * constructor copies an imported record's matching columns, and save, insert and update write the
 * row. compare and its helper sameValue work out, column by column, how an incoming card differs
 * from a stored one, and ProductCompareResult reports the outcome. Lookups return null when
 * nothing matches.
 */
package pl.com.galnolix.pos72db;

import java.sql.Timestamp;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Product row (a product card), keyed by ProductId, which is generated on insert unless set.
 * The Brutto prices are the columns Price1..Price4 and PriceMin; Type is ProductType and the
 * product group GroupId.
 */
public class ProductRecord extends RowEntity {

    /** The columns of the Product table. */
    static final String[] COLUMNS = {"ProductId", "AbbrevName", "AdditionalDiscount", "ArticleId", "CatGroupId",
        "Creation", "CustomerAge", "ExternalId", "FileId", "GroupId", "GrupaGtu", "HideOnPos", "Indeks", "IsActive",
        "IsExisable", "IsFuel", "IsLocalProduct", "IsPending", "IsQuantityRequired", "IsSeparateFiscalPrinter",
        "IsWeightRequired", "KitchenPrinterNumber", "KodCn", "LastUpdate", "LotControl", "LotProfileId",
        "ManufacturerId", "Name", "PackageId", "Pkwiu", "Price1", "Price2", "Price3", "Price4", "PriceForUnit",
        "PriceMin", "PriceModifyLevel", "PricePurchaseNetto", "ProductType", "QuantityInBullPack", "SourceId",
        "StatusOrd", "TargetId", "UnitNameId", "VatRateId"};

    public ProductRecord() {
        // ProductId is both the generated column and the key column.
        super("Product", "ProductId", "ProductId");
    }

    /**
     * A product of the fields of the record that are Product columns (e.g. an imported product
     * card); the other fields are left out. All taken-over columns count as set.
     */
    public ProductRecord(DataRecord record) {
        this();
        // Only columns present in the record are copied. Unknown fields are ignored, and missing
        // ones stay unset rather than being written as NULL.
        for (String c : COLUMNS) {
            if (record.hasField(c)) {
                set(c, valueOf(record, c));
            }
        }
    }

    public void setProductId(Integer value) {
        set("ProductId", value);
    }

    public Integer getProductId() {
        return getInt("ProductId");
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public void setName(String value) {
        set("Name", value);
    }

    public String getName() {
        return getStr("Name");
    }

    public void setVatRateId(Integer value) {
        set("VatRateId", value);
    }

    public void setUnitNameId(Integer value) {
        set("UnitNameId", value);
    }

    /**
     * The group id is stored in column GroupId.
     */
    public void setProductGroupId(Integer value) {
        set("GroupId", value);
    }

    /**
     * Brutto price 1 is stored in column Price1; prices 2 to 4 and the minimum price, PriceMin,
     * follow the same pattern.
     */
    public void setPrice1Brutto(Amount value) {
        set("Price1", value);
    }

    public void setPrice2Brutto(Amount value) {
        set("Price2", value);
    }

    public Amount getPrice1Brutto() {
        return getAmount("Price1");
    }

    public Amount getPrice2Brutto() {
        return getAmount("Price2");
    }

    public void setPrice3Brutto(Amount value) {
        set("Price3", value);
    }

    public void setPrice4Brutto(Amount value) {
        set("Price4", value);
    }

    /**
     * Written to ProductType, which getProductType reads.
     */
    public void setType(Integer value) {
        set("ProductType", value);
    }

    public void setPriceModifyLevel(Integer value) {
        set("PriceModifyLevel", value);
    }

    public void setPkwiu(String value) {
        set("Pkwiu", value);
    }

    public void setIsExisable(Integer value) {
        set("IsExisable", value);
    }

    public void setIsSeparateFiscalPrinter(Integer value) {
        set("IsSeparateFiscalPrinter", value);
    }

    public void setKitchenPrinterNumber(Integer value) {
        set("KitchenPrinterNumber", value);
    }

    public void setAbbrevName(String value) {
        set("AbbrevName", value);
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    public void setIsQuantityRequired(Integer value) {
        set("IsQuantityRequired", value);
    }

    public void setIsWeightRequired(Integer value) {
        set("IsWeightRequired", value);
    }

    public void setCustomerAge(Integer value) {
        set("CustomerAge", value);
    }

    public void setIsFuel(Integer value) {
        set("IsFuel", value);
    }

    public void setAdditionalDiscount(Amount value) {
        set("AdditionalDiscount", value);
    }

    public void setPriceMinBrutto(Amount value) {
        set("PriceMin", value);
    }

    public void setPriceForUnit(Amount value) {
        set("PriceForUnit", value);
    }

    public void setPricePurchaseNetto(Amount value) {
        set("PricePurchaseNetto", value);
    }

    public void setManufacturerId(Integer value) {
        set("ManufacturerId", value);
    }

    public void setIsPending(Integer value) {
        set("IsPending", value);
    }

    public void setIsLocalProduct(Integer value) {
        set("IsLocalProduct", value);
    }

    public void setLotControl(Integer value) {
        set("LotControl", value);
    }

    public void setHideOnPos(Integer value) {
        set("HideOnPos", value);
    }

    public void setCatGroupId(Integer value) {
        set("CatGroupId", value);
    }

    public void setQuantityInBullPack(Amount value) {
        set("QuantityInBullPack", value);
    }

    public void setStatusOrd(Integer value) {
        set("StatusOrd", value);
    }

    public void setGrupaGtu(String value) {
        set("GrupaGtu", value);
    }

    public void setKodCn(String value) {
        set("KodCn", value);
    }

    public void setArticleId(Integer value) {
        set("ArticleId", value);
    }

    public void setCreation(Timestamp value) {
        set("Creation", value);
    }

    public void setLastUpdate(Timestamp value) {
        set("LastUpdate", value);
    }

    public void setPackageId(Integer value) {
        set("PackageId", value);
    }

    public Integer getPackageId() {
        return getInt("PackageId");
    }

    public void setLotProfileId(Integer value) {
        set("LotProfileId", value);
    }

    public Integer getLotProfileId() {
        return getInt("LotProfileId");
    }

    /** The exchange source the product was imported from (SourceId). */
    public void setSourceId(Integer value) {
        set("SourceId", value);
    }

    /** The exchange target the product was imported for (TargetId). */
    public void setTargetId(Integer value) {
        set("TargetId", value);
    }

    /** The exchange file the product was imported with (FileId). */
    public void setFileId(Integer value) {
        set("FileId", value);
    }

    public Integer getIsActive() {
        return getInt("IsActive");
    }

    public Integer getProductType() {
        return getInt("ProductType");
    }

    /** Forgets the columns set so far, so the next save writes only those set after this. */
    public void resetChangedFields() {
        // Call this after reading or copying a card when only the setters called later should be
        // written.
        clearChanges();
    }

    /**
     * With checkExisting the product is updated when its ProductId names a stored one (only the
     * columns set since it was read), else inserted; a new ProductId is stored in the record.
     */
    public void save(boolean checkExisting, DbConnection3 conn) throws DbException {
        // Never closes the connection, so the caller must close it.
        saveOrInsert(checkExisting, conn, false);
    }

    /** The product of the external id (with activeOnly only an active one; the lowest id when several), or null. */
    public static ProductRecord readByExternalId(DbConnection3 conn, String externalId, boolean activeOnly, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        // ORDER BY ProductId makes the first element the lowest id when the external id repeats.
        ArrayList<ProductRecord> list = readAll(conn, "SELECT * FROM Product WHERE ExternalId=:dExternalId"
                + (activeOnly ? " AND IsActive=1" : "") + " ORDER BY ProductId", p, ProductRecord::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Sets LastUpdate of the product to now, so readers that select by LastUpdate pick it up again. */
    public static void touchLastUpdate(DbConnection3 conn, int productId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        // Same UPDATE as ProductChangeMarker.mark, with the current time bound as dLastUpdate.
        p.add(NamedQueryParams.param("dLastUpdate", unnamed.DateUtils.now()));
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        NamedQueryParams.execute(conn, "UPDATE Product SET LastUpdate=:dLastUpdate WHERE ProductId=:dProductId", p, "", close);
    }

    /** Inserts the product; with a ProductId set (identityInsert) under that id. */
    public void insert(boolean identityInsert, DbConnection3 conn) throws DbException {
        // Leaves the connection open for the caller.
        insertRow(conn, false);
    }

    public void update(DbConnection3 conn) throws DbException {
        // Writes through the row named by ProductId and leaves the connection open.
        updateRow(conn, false);
    }

    /** The product of that id, or null. */
    public static ProductRecord read(DbConnection3 conn, int productId, boolean forUpdate, boolean close) throws DbException {
        ProductRecord p = new ProductRecord();
        p.setProductId(Integer.valueOf(productId));
        // selectRow loads the row of the ProductId set just above into p; false means there is no
        // such product.
        return p.selectRow(conn, close) ? p : null;
    }

    @Override
    boolean hasLastUpdate() {
        // Tells RowEntity that Product rows carry a LastUpdate column.
        return true;
    }

    /**
     * Compares the columns the incoming card sets (not ProductId, Creation, LastUpdate) with the
     * stored card; numbers compare by value. Name, prices (Price1-4), VAT rate and unit are reported
     * on their own.
     */
    public static ProductCompareResult compare(ProductRecord stored, ProductRecord incoming) {
        // identical starts true and turns false on any set column that differs; unset columns
        // never count.
        boolean identical = true;
        for (String c : COLUMNS) {
            // ProductId, Creation and LastUpdate are never compared, so a different id or
            // timestamp alone never makes the cards differ.
            if (incoming.isSet(c) && !c.equals("ProductId") && !c.equals("Creation") && !c.equals("LastUpdate")
                    && !sameValue(stored, incoming, c)) {
                identical = false;
            }
        }
        // All four prices must match, and an unset price counts as matching. For example, stored
        // Price1 10.00 against incoming 10 gives true.
        boolean price = sameValue(stored, incoming, "Price1") && sameValue(stored, incoming, "Price2")
                && sameValue(stored, incoming, "Price3") && sameValue(stored, incoming, "Price4");
        return new ProductCompareResult(sameValue(stored, incoming, "Name"), price, sameValue(stored, incoming, "VatRateId"),
                sameValue(stored, incoming, "UnitNameId"), identical);
    }

    private static boolean sameValue(ProductRecord a, ProductRecord b, String column) {
        // Only the incoming card decides what is compared: a column it leaves unset counts as
        // equal whatever the stored value is.
        if (!b.isSet(column)) {
            return true;
        }
        Object x = a.get(column);
        Object y = b.get(column);
        // Two nulls are equal, while a null against any value differs; for example, a stored Name
        // of null does not match an incoming "A".
        if (x == null || y == null) {
            return x == y;
        }
        // Numbers and Amounts compare through getDecimal, so 2.50 and 2.5 are equal and scale does
        // not matter.
        if ((x instanceof Number || x instanceof Amount) && (y instanceof Number || y instanceof Amount)) {
            return a.getDecimal(column).compareTo(b.getDecimal(column)) == 0;
        }
        // Anything else compares as text. For example, Integer 5 on one side and String "5" on the
        // other are equal, and timestamps compare by their string form.
        return x.toString().equals(y.toString());
    }
}
