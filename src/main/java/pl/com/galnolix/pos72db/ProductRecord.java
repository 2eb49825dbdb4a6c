package pl.com.galnolix.pos72db;

import java.sql.Timestamp;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One Product row (a product card), keyed by ProductId, which is generated on insert unless set.
 * The Brutto prices are the columns Price1..Price4 and PriceMin; Type is ProductType and the
 * product group GroupId.
 */
public class ProductRecord extends RowEntity {

    public ProductRecord() {
        super("Product", "ProductId", "ProductId");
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

    public void setProductGroupId(Integer value) {
        set("GroupId", value);
    }

    public void setPrice1Brutto(Amount value) {
        set("Price1", value);
    }

    public void setPrice2Brutto(Amount value) {
        set("Price2", value);
    }

    public void setPrice3Brutto(Amount value) {
        set("Price3", value);
    }

    public void setPrice4Brutto(Amount value) {
        set("Price4", value);
    }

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

    /** Inserts the product; with a ProductId set (identityInsert) under that id. */
    public void insert(boolean identityInsert, DbConnection3 conn) throws DbException {
        insertRow(conn, false);
    }

    public void update(DbConnection3 conn) throws DbException {
        updateRow(conn, false);
    }

    /** The product of that id, or null. */
    public static ProductRecord read(DbConnection3 conn, int productId, boolean forUpdate, boolean close) throws DbException {
        ProductRecord p = new ProductRecord();
        p.setProductId(Integer.valueOf(productId));
        return p.selectRow(conn, close) ? p : null;
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
