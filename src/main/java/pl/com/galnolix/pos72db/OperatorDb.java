/*
 * Reads one operator by id and exposes the login and display names. load sets only the key and
 * lets RowEntity's selectRow fill the rest.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One Operator row (a cashier), keyed by OperatorId.
 */
public class OperatorDb extends RowEntity {

    public OperatorDb() {
        super("Operator", "OperatorId", "OperatorId");
    }

    public Integer getOperatorId() {
        return getInt("OperatorId");
    }

    public String getLoginName() {
        return getStr("LoginName");
    }

    /** First name and family name joined with one space. */
    public String getName() {
        // No trimming is done, and if getStr returns null for a part, string concatenation writes
        // it as the text null.
        return getStr("FirstName") + " " + getStr("FamilyName");
    }

    /** The operator of that id, or null when there is none. */
    public static OperatorDb load(DbConnection3 conn, int operatorId, boolean close) throws DbException {
        OperatorDb o = new OperatorDb();
        o.set("OperatorId", Integer.valueOf(operatorId));
        return o.selectRow(conn, close) ? o : null;
    }
}
