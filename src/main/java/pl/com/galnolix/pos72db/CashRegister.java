/*
 * Maps one Pos row through RowEntity, with setters for its number, name, type, group and active
 * flag, and reads all registers of one type.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** One Pos row of a register of a given type (5: a biller); PosId is generated on insert. */
public class CashRegister extends RowEntity {

    public CashRegister() {
        // PosId is both the generated column and the key.
        super("Pos", "PosId", "PosId");
    }

    /** The registers of the type, in PosId order. */
    public static ArrayList<CashRegister> loadByType(DbConnection3 conn, int type, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        // Inactive registers are included; only Type filters the rows.
        return readAll(conn, "SELECT * FROM Pos WHERE Type=:dType ORDER BY PosId", p, CashRegister::new, close);
    }

    public Integer getActive() {
        return getInt("IsActive");
    }

    public void setActive(Integer value) {
        set("IsActive", value);
    }

    public void setNumber(Integer value) {
        set("Number", value);
    }

    public void setName(String value) {
        set("Name", value);
    }

    public void setType(int value) {
        set("Type", Integer.valueOf(value));
    }

    public void setGroupId(int value) {
        set("PosGroupId", Integer.valueOf(value));
    }

    /** With checkExisting the stored row is updated when it exists; otherwise inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // checkExisting alone picks update or insert; the stored row is matched by PosId.
        saveOrInsert(checkExisting, conn, close);
    }

    @Override
    boolean hasLastUpdate() {
        // Returns true for Pos, which carries a LastUpdate column that CashRegisterDao also reads.
        return true;
    }
}
