/*
 * Maps one AccountToAccount row through the RowEntity base, keyed by the pair of account ids.
 * Static readers look links up by customer: a subquery turns the customer id into that customer's
 * CustomerAccount ids and matches them on the mother or the child side.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One AccountToAccount row: a link of a customer account (NewAccountId, the child) to another
 * account (OldAccountId, the mother), of a link type.
 */
public class AccountLink extends RowEntity {

    public AccountLink() {
        // No generated column; OldAccountId and NewAccountId together identify the row that write
        // and update act on.
        super("AccountToAccount", null, "OldAccountId", "NewAccountId");
    }

    public void setOldAccountId(Integer value) {
        set("OldAccountId", value);
    }

    public Integer getOldAccountId() {
        return getInt("OldAccountId");
    }

    public void setNewAccountId(Integer value) {
        set("NewAccountId", value);
    }

    public Integer getNewAccountId() {
        return getInt("NewAccountId");
    }

    public void setLinkType(Integer value) {
        set("LinkType", value);
    }

    /** With checkExisting a stored link of the same accounts is updated; otherwise it is inserted. */
    public void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // checkExisting alone picks the path; the stored link is matched by the two account ids.
        saveOrInsert(checkExisting, conn, close);
    }

    public void update(DbConnection3 conn, boolean close) throws DbException {
        updateRow(conn, close);
    }

    /** Same two accounts. */
    public static boolean matches(AccountLink a, AccountLink b) {
        // LinkType is left out, so links between the same accounts but of different types match
        // here.
        return ValueEq.eq(a.getOldAccountId(), b.getOldAccountId()) && ValueEq.eq(a.getNewAccountId(), b.getNewAccountId());
    }

    /** Same two accounts and link type. */
    public static boolean isSame(AccountLink a, AccountLink b) {
        return matches(a, b) && ValueEq.eq(a.get("LinkType"), b.get("LinkType"));
    }

    /** The links in which an account of the customer is the child (its mother accounts). */
    public static ArrayList<AccountLink> readMotherLinks(DbConnection3 conn, Integer customerId, boolean close) throws DbException {
        return read(conn, "NewAccountId", customerId, close);
    }

    /** The links in which an account of the customer is the mother (its child accounts). */
    public static ArrayList<AccountLink> readChildLinks(DbConnection3 conn, Integer customerId, boolean close) throws DbException {
        return read(conn, "OldAccountId", customerId, close);
    }

    /** Deletes the links of the child account to its mothers. */
    public static void delete(DbConnection3 conn, Integer newAccountId, boolean close) throws DbException {
        // Removes every link where the account is the child, whatever its mother or link type.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dNew", newAccountId));
        NamedQueryParams.execute(conn, "DELETE FROM AccountToAccount WHERE NewAccountId=:dNew", p, "", close);
    }

    private static ArrayList<AccountLink> read(DbConnection3 conn, String side, Integer customerId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", customerId));
        // side is always one of the two column names passed by the readers. For example, customer
        // 7 owning accounts 10 and 11 gives readChildLinks every row whose OldAccountId is 10 or
        // 11, sorted by mother, then child.
        return readAll(conn, "SELECT * FROM AccountToAccount WHERE " + side + " IN (SELECT AccountId FROM CustomerAccount"
                + " WHERE CustomerId=:dCustomerId) ORDER BY OldAccountId, NewAccountId", p, AccountLink::new, close);
    }
}
