/*
 * Maps one BankAccount row through the RowEntity base, with a setter per column. An account can be
 * written, read by Id or looked up by its external id.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One BankAccount row: a bank account of a customer (number, bank, currency, default and VAT-list
 * flags); Id is generated on insert unless set.
 */
public class BankAccount extends RowEntity {

    public BankAccount() {
        // Id is both the generated column and the key, so read works by setting only Id.
        super("BankAccount", "Id", "Id");
    }

    public void setId(Integer value) {
        set("Id", value);
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public void setName(String value) {
        set("Name", value);
    }

    public void setNumber(String value) {
        set("Number", value);
    }

    public void setSuffix(String value) {
        set("Suffix", value);
    }

    public void setType(Integer value) {
        set("Type", value);
    }

    public void setBankId(Integer value) {
        set("BankId", value);
    }

    public void setCurrencyId(Integer value) {
        set("CurrencyId", value);
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public void setIsDefault(Integer value) {
        set("IsDefault", value);
    }

    public Integer getIsDefault() {
        return getInt("IsDefault");
    }

    /**
     * Writes the IsPrimary column, although the setter name lacks the Is.
     */
    public void setPrimary(Integer value) {
        set("IsPrimary", value);
    }

    public void setWykazVat(Integer value) {
        set("WykazVat", value);
    }

    /** With checkExisting a stored account of the same id is updated; otherwise the account is inserted. */
    public void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // checkExisting alone picks update or insert; the match uses Id, so an account meant for
        // update needs its Id set.
        saveOrInsert(checkExisting, conn, close);
    }

    /** The account of that id, or null. */
    public static BankAccount read(DbConnection3 conn, int id, boolean close) throws DbException {
        // selectRow reports whether a row was found; on false the half-filled object is dropped
        // and null is returned.
        BankAccount a = new BankAccount();
        a.setId(Integer.valueOf(id));
        return a.selectRow(conn, close) ? a : null;
    }

    /** The account of that external id, or null. */
    public static BankAccount readByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        // If several accounts share an external id, ORDER BY Id makes the lowest Id the one
        // returned.
        ArrayList<BankAccount> list = readAll(conn, "SELECT * FROM BankAccount WHERE ExternalId=:dExternalId ORDER BY Id", p,
                BankAccount::new, close);
        // An empty result gives null rather than an exception, unlike BankDirectory.
        return list.isEmpty() ? null : list.get(0);
    }
}
