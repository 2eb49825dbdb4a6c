/*
 * Links customers to person types: callers read a customer's links, compare them with matches, and
 * insert or delete single links. Every database call here passes close false, so the caller owns
 * the connection.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One CustomerPersonType row: a person type assigned to a customer.
 */
public class PersonTypeLink extends RowEntity {

    public PersonTypeLink() {
        super("CustomerPersonType", null, "CustomerId", "PersonTypeId");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setPersonTypeId(Integer value) {
        set("PersonTypeId", value);
    }

    public Integer getPersonTypeId() {
        return getInt("PersonTypeId");
    }

    public void insert(DbConnection3 conn) throws DbException {
        insertRow(conn, false);
    }

    /** Same customer and person type. */
    public static boolean matches(PersonTypeLink a, PersonTypeLink b) {
        // Compares the two key values only, so separate objects holding the same ids match.
        return ValueEq.eq(a.getCustomerId(), b.getCustomerId()) && ValueEq.eq(a.getPersonTypeId(), b.getPersonTypeId());
    }

    /** The person types of the customer. */
    public static ArrayList<PersonTypeLink> readByCustomer(DbConnection3 conn, int customerId) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        // Ordered by PersonTypeId, so repeated reads list the types in the same order.
        return readAll(conn, "SELECT * FROM CustomerPersonType WHERE CustomerId=:dCustomerId ORDER BY PersonTypeId", p,
                PersonTypeLink::new, false);
    }

    public static void delete(DbConnection3 conn, Integer customerId, Integer personTypeId) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", customerId));
        p.add(NamedQueryParams.param("dPersonTypeId", personTypeId));
        // Both ids are bound as given; a null id never matches, because = with NULL is not true in
        // SQL.
        NamedQueryParams.execute(conn, "DELETE FROM CustomerPersonType WHERE CustomerId=:dCustomerId AND PersonTypeId=:dPersonTypeId",
                p, "", false);
    }
}
