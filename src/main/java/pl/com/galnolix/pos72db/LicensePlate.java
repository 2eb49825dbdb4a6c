/*
 * Wraps one LicensePlate row keyed by CustomerId and NumberFormat, with NumberOrg and PlateType as
 * data. write stores the row through saveOrInsert, and update rewrites a stored row through
 * updateRow. matches compares the key only, while isSame compares every column. delete removes a
 * row by its key with direct SQL, with no object loaded first.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One LicensePlate row: a registration number of a customer's car, as formatted (the key) and as
 * entered, with its type.
 */
public class LicensePlate extends RowEntity {

    public LicensePlate() {
        // The key is the customer plus the formatted number, so one customer holds each formatted
        // number once.
        super("LicensePlate", null, "CustomerId", "NumberFormat");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setNumberFormat(String value) {
        set("NumberFormat", value);
    }

    public String getNumberFormat() {
        return getStr("NumberFormat");
    }

    public void setNumberOrg(String value) {
        set("NumberOrg", value);
    }

    public String getNumberOrg() {
        return getStr("NumberOrg");
    }

    public void setPlateType(Integer value) {
        set("PlateType", value);
    }

    /** With checkExisting a stored plate of the same customer and number is updated; otherwise it is inserted. */
    public void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // With checkExisting false an insert is attempted even when the key is already stored.
        saveOrInsert(checkExisting, conn, close);
    }

    public void update(DbConnection3 conn, boolean close) throws DbException {
        // Rewrites the row found by the current key values.
        updateRow(conn, close);
    }

    /** Same customer and formatted number. */
    public static boolean matches(LicensePlate a, LicensePlate b) {
        // Plates that differ only in NumberOrg or PlateType still match.
        return ValueEq.eq(a.getCustomerId(), b.getCustomerId()) && ValueEq.eq(a.getNumberFormat(), b.getNumberFormat());
    }

    /** Same plate in all its values. */
    public static boolean isSame(LicensePlate a, LicensePlate b) {
        // PlateType has no getter here, so it is read through the generic get.
        return matches(a, b) && ValueEq.eq(a.getNumberOrg(), b.getNumberOrg()) && ValueEq.eq(a.get("PlateType"), b.get("PlateType"));
    }

    public static void delete(DbConnection3 conn, int customerId, String numberFormat, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        p.add(NamedQueryParams.param("dNumberFormat", numberFormat));
        // Removes the plate row only; LicensePlateCard rows naming the plate are not touched here.
        NamedQueryParams.execute(conn, "DELETE FROM LicensePlate WHERE CustomerId=:dCustomerId AND NumberFormat=:dNumberFormat",
                p, "", close);
    }
}
