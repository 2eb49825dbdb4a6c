/*
 * Wraps one Customer row for reading and writing. COLUMNS limits what the record constructor
 * copies, and the setters and getters each touch one column. write stamps LastUpdate, then inserts
 * or updates through the inherited saveOrInsert. The static readers look customers up by id, by
 * external id with the lowest CustomerId first, or for a whole list of external ids;
 * readByExternalIds closes the connection itself when asked.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * One Customer row (a contractor: customer, supplier, shop...); CustomerId is generated on insert
 * unless set.
 */
public class Customer extends RowEntity {
    /**
     * The record constructor copies only these names, so a new table column has to be added here
     * before records carry it in.
     */
    private static final String[] COLUMNS = {"CustomerId", "AbbrevName", "Apartment", "BankAccount", "BankName", "City",
        "CountryId", "Creation", "DefaultPaymentForm", "DefaultPaymentTerm", "DefaultPriceLevel", "DiscountLevel", "DiscountRate",
        "Email", "ExternalId", "Gmina", "House", "IsActive", "IsCentralStore", "IsCustomer", "IsManufacturer", "IsPerson",
        "IsRetailCustomer", "IsShop", "IsSupplier", "LastUpdate", "LevelNumber", "LoyaltyPoints", "Name", "NameOnTransfer1",
        "NameOnTransfer2", "Nip", "PhoneNumber", "PostOffice", "Powiat", "ShopNumber", "Street", "Wojewodztwo", "ZipCode"};

    public Customer() {
        // Identity and key are both CustomerId, so a customer is stored and read by its generated
        // id.
        super("Customer", "CustomerId", "CustomerId");
    }

    /** A customer with the customer columns the record has. */
    public Customer(DataRecord record) {
        this();
        fillColumns(record, COLUMNS);
    }

    /** A copy of the values. */
    public Customer copy() {
        Customer c = new Customer();
        // Built from this customer's toRecord, so the copy carries every column set here, not only
        // those in COLUMNS.
        c.fill(toRecord());
        return c;
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    /**
     * The Is* flags are held as Integer values, not Boolean.
     */
    public void setIsRetailCustomer(Integer value) {
        set("IsRetailCustomer", value);
    }

    public Integer getIsRetailCustomer() {
        return getInt("IsRetailCustomer");
    }

    public DatePeriod getLastUpdate() {
        return getPeriod("LastUpdate");
    }

    public void setAbbrevName(String value) {
        set("AbbrevName", value);
    }

    public void setApartment(String value) {
        set("Apartment", value);
    }

    public void setBankAccount(String value) {
        set("BankAccount", value);
    }

    public void setBankName(String value) {
        set("BankName", value);
    }

    public void setCity(String value) {
        set("City", value);
    }

    public void setCountryId(Integer value) {
        set("CountryId", value);
    }

    public void setDefaultPaymentForm(Integer value) {
        set("DefaultPaymentForm", value);
    }

    public void setDefaultPaymentTerm(Integer value) {
        set("DefaultPaymentTerm", value);
    }

    public void setDefaultPriceLevel(Integer value) {
        set("DefaultPriceLevel", value);
    }

    public void setDiscountLevel(Integer value) {
        set("DiscountLevel", value);
    }

    public void setDiscountRate(Amount value) {
        set("DiscountRate", value);
    }

    public void setEmail(String value) {
        set("Email", value);
    }

    public void setGmina(String value) {
        set("Gmina", value);
    }

    public void setHouse(String value) {
        set("House", value);
    }

    public void setIsActive(Integer value) {
        set("IsActive", value);
    }

    public void setIsCentralStore(Integer value) {
        set("IsCentralStore", value);
    }

    public void setIsCustomer(Integer value) {
        set("IsCustomer", value);
    }

    public void setIsManufacturer(Integer value) {
        set("IsManufacturer", value);
    }

    public void setIsPerson(Integer value) {
        set("IsPerson", value);
    }

    public void setIsShop(Integer value) {
        set("IsShop", value);
    }

    public void setIsSupplier(Integer value) {
        set("IsSupplier", value);
    }

    public void setLoyaltyPoints(Amount value) {
        set("LoyaltyPoints", value);
    }

    public void setName(String value) {
        set("Name", value);
    }

    public void setNameOnTransfer1(String value) {
        set("NameOnTransfer1", value);
    }

    public void setNameOnTransfer2(String value) {
        set("NameOnTransfer2", value);
    }

    public void setNip(String value) {
        set("Nip", value);
    }

    public void setPhoneNumber(String value) {
        set("PhoneNumber", value);
    }

    public void setPostOffice(String value) {
        set("PostOffice", value);
    }

    public void setPowiat(String value) {
        set("Powiat", value);
    }

    public void setShopNumber(Integer value) {
        set("ShopNumber", value);
    }

    public void setStreet(String value) {
        set("Street", value);
    }

    public void setWojewodztwo(String value) {
        set("Wojewodztwo", value);
    }

    public void setZipCode(String value) {
        set("ZipCode", value);
    }

    /**
     * With checkExisting a stored customer of the same id is updated, otherwise the customer is
     * inserted. With keepLastUpdate a LastUpdate set on the customer is written as it is, else
     * LastUpdate becomes now.
     */
    public void write(boolean checkExisting, boolean keepLastUpdate, DbConnection3 conn, boolean close) throws DbException {
        // E.g. keepLastUpdate true with a LastUpdate set keeps that value; keepLastUpdate true
        // with no LastUpdate still stamps now; keepLastUpdate false always stamps now.
        if (!keepLastUpdate || get("LastUpdate") == null) {
            set("LastUpdate", DateUtils.now());
        }
        // The stamp is set before saving, so it is part of the row that is written.
        saveOrInsert(checkExisting, conn, close);
    }

    /** The customer of that id, or null. */
    public static Customer read(DbConnection3 conn, int customerId, boolean forUpdate, boolean close) throws DbException {
        Customer c = new Customer();
        // Only the key is set; selectRow fills the rest from the stored row and reports whether
        // one was found, which decides between the customer and null.
        c.setCustomerId(Integer.valueOf(customerId));
        return c.selectRow(conn, close) ? c : null;
    }

    /** The customer of that external id, or null. */
    public static Customer readByExternalId(DbConnection3 conn, String externalId, boolean forUpdate, boolean close)
            throws DbException {
        // Sorting by CustomerId means that when several customers share an external id, the lowest
        // id is the one returned.
        ArrayList<Customer> list = readAll(conn, "SELECT * FROM Customer WHERE ExternalId=:dExternalId ORDER BY CustomerId",
                params(externalId), Customer::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The id of the customer of that external id, or null. */
    public static Integer readIdByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        // Passes false as forUpdate and forwards close.
        Customer c = readByExternalId(conn, externalId, false, close);
        return c == null ? null : c.getCustomerId();
    }

    /** The customers of the external ids, as records by external id. */
    public static HashMap<String, DataRecord> readByExternalIds(DbConnection3 conn, ArrayList<String> externalIds, boolean close)
            throws DbException {
        HashMap<String, DataRecord> map = new HashMap<String, DataRecord>();
        // The try/finally closes the connection when close is set, even if a query fails partway
        // through the list.
        try {
            for (String id : externalIds) {
                // One query per external id, each with close false, so the connection stays open
                // for the next one.
                RecordCursor c = NamedQueryParams.query(conn, "SELECT * FROM Customer WHERE ExternalId=:dExternalId", params(id), null,
                        false);
                // Only the first row per id is taken; ids with no customer get no entry, and an id
                // repeated in the list just overwrites its own entry.
                if (c.next()) {
                    map.put(id, c.getRecord());
                }
                // Each cursor is closed before the next query, so only one is open at a time.
                c.close();
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
        // An empty list gives an empty map without any query; the connection is still closed when
        // close is set.
        return map;
    }

    /**
     * Builds the one-parameter list that binds dExternalId, shared by the external-id queries.
     */
    private static ArrayList<QueryParam2> params(String externalId) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        return p;
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
