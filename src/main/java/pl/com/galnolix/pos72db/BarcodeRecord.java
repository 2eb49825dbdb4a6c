/*
 * Maps one Barcode row through RowEntity, keyed by product and code. Static helpers read a
 * product's codes, delete one code and compare two records field by field.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Barcode row: a code of a product with its multiplier, price level, product name printed for
 * it and whether it is the product's default code. A product has a code at most once.
 */
public class BarcodeRecord extends RowEntity {

    public BarcodeRecord() {
        // No generated column; ProductId and Code together identify the row.
        super("Barcode", null, "ProductId", "Code");
    }

    public String getCode() {
        return getStr("Code");
    }

    public void setCode(String code) {
        set("Code", code);
    }

    public void setProductId(int productId) {
        set("ProductId", Integer.valueOf(productId));
    }

    public void setIsDefault(int isDefault) {
        set("IsDefault", Integer.valueOf(isDefault));
    }

    public void setMultiplier(Amount multiplier) {
        set("Multiplier", multiplier == null ? null : multiplier.toBigDecimal());
    }

    public void setPriceLevel(int priceLevel) {
        set("PriceLevel", Integer.valueOf(priceLevel));
    }

    public void setProductName(String productName) {
        set("ProductName", productName);
    }

    // With checkExisting the stored code of the product is updated; otherwise it is inserted.
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // The stored row is found by ProductId and Code, so both must be set first.
        saveOrInsert(checkExisting, conn, close);
    }

    // True when both are the same code of the same product with the same settings.
    public static boolean isSame(BarcodeRecord a, BarcodeRecord b) {
        // Compares code, product, default flag, price level, printed name and multiplier; ints and
        // strings use Objects.equals, so two nulls count as equal.
        return Objects.equals(a.getCode(), b.getCode()) && Objects.equals(a.getInt("ProductId"), b.getInt("ProductId"))
                && Objects.equals(a.getInt("IsDefault"), b.getInt("IsDefault"))
                && Objects.equals(a.getInt("PriceLevel"), b.getInt("PriceLevel"))
                && Objects.equals(a.getStr("ProductName"), b.getStr("ProductName"))
                && sameAmount(a.getDecimal("Multiplier"), b.getDecimal("Multiplier"));
    }

    private static boolean sameAmount(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, so multipliers 1.0 and 1.000 match where BigDecimal.equals
        // would not; null matches only null.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

    public static ArrayList<BarcodeRecord> readByProductId(DbConnection3 conn, int productId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        // Returns every code of the product, in no set order.
        return readAll(conn, "SELECT * FROM Barcode WHERE ProductId=:dProductId", p, BarcodeRecord::new, close);
    }

    public static void delete(DbConnection3 conn, int productId, String code, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        p.add(NamedQueryParams.param("dCode", code));
        // Removes just one code of the product; a code that is not stored deletes nothing.
        NamedQueryParams.execute(conn, "DELETE FROM Barcode WHERE ProductId=:dProductId AND Code=:dCode", p, "", close);
    }
}
