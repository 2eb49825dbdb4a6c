/*
 * Maps one CustomerAccount row onto a RowEntity keyed by AccountId and adds static helpers that
 * query or update the table directly by id. An account is filled from setters or from a DataRecord
 * through COLUMNS, then stored with write, which picks update or insert; read loads one row by its
 * key. Every method passes the close flag on, so the caller decides whether the connection ends
 * with the call.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One CustomerAccount row: an account (points or money) of a customer; AccountId is generated on
 * insert unless set.
 */
public class CustomerAccount extends RowEntity {
    /**
     * The record constructor copies only these names, so a new column must be added here before it
     * can be taken from a DataRecord.
     */
    private static final String[] COLUMNS = {"AccountId", "Balance", "CustomerId", "ExternalId", "InitialBalance", "IsActive",
        "LastUpdate", "LastUpdateBalance", "Name", "Type"};

    public CustomerAccount() {
        super("CustomerAccount", "AccountId", "AccountId");
    }

    /** An account with the account columns the record has. */
    public CustomerAccount(DataRecord record) {
        this();
        fillColumns(record, COLUMNS);
    }

    public Integer getAccountId() {
        return getInt("AccountId");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setType(Integer value) {
        set("Type", value);
    }

    public void setName(String value) {
        set("Name", value);
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public void setBalance(Amount value) {
        set("Balance", value);
    }

    public void setInitialBalance(Amount value) {
        set("InitialBalance", value);
    }

    /**
     * With checkExisting a stored account of the same id is updated (its balances only with
     * synchronizeBalance); otherwise the account is inserted.
     */
    public void write(boolean checkExisting, boolean synchronizeBalance, DbConnection3 conn, boolean close) throws DbException {
        try {
            // The existence check runs only when an id is set; an account without an id goes
            // straight to insert, where the id is generated.
            if (checkExisting && getAccountId() != null && existsRow(conn, false)) {
                if (!synchronizeBalance) {
                    // keep runs before updateRow so that the three balance columns are held back
                    // from this update and balances changed elsewhere are not overwritten.
                    keep("Balance", "InitialBalance", "LastUpdateBalance");
                }
                updateRow(conn, false);
            } else {
                insertRow(conn, false);
            }
        } finally {
            // The row calls get false and the connection is closed only here, once, even when both
            // the existence check and the write run or one of them throws.
            if (close) {
                conn.close();
            }
        }
    }

    /** The account of that id, or null. */
    public static CustomerAccount read(DbConnection3 conn, int accountId, boolean forUpdate, boolean close) throws DbException {
        CustomerAccount a = new CustomerAccount();
        a.set("AccountId", Integer.valueOf(accountId));
        // Only the key is set before selectRow; on a miss the half-filled object is dropped and
        // null is returned.
        return a.selectRow(conn, close) ? a : null;
    }

    /** Sets LastUpdate of the account. */
    public static void updateLastUpdate(DbConnection3 conn, int accountId, DatePeriod lastUpdate, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
        p.add(NamedQueryParams.param("dAccountId", Integer.valueOf(accountId)));
        NamedQueryParams.execute(conn, "UPDATE CustomerAccount SET LastUpdate=:dLastUpdate WHERE AccountId=:dAccountId", p, "", close);
    }

    /** True when the account belongs to the customer. */
    public static boolean isCustomerOwnAccount(DbConnection3 conn, int accountId, int customerId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dAccountId", Integer.valueOf(accountId)));
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        // A null single result means the account is missing or has a different CustomerId; any
        // matching row gives true.
        return NamedQueryParams.querySingle(conn, "SELECT AccountId FROM CustomerAccount WHERE AccountId=:dAccountId"
                + " AND CustomerId=:dCustomerId", p, null, close) != null;
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
