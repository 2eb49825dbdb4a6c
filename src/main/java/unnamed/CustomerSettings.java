/*
 * Looks up customers of a back-office database by card code, id or text, and wraps each found
 * record in a CustomerParty. Single look-ups go through the library's CustomerDataExchange
 * readers. Lists go through one SQL helper that walks a cursor into an array. Every query opens
 * its session from the same BaseDatabase. Database failures come out as StorageException, keeping
 * the original message and cause.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.CustomerDataExchange;

// The customers of a back-office database, found by card code, name or tax id (AppContext.getCustomerSettings).
public class CustomerSettings implements CustomerCatalog {
    /**
     * Source of the session and the id mapper for every query.
     */
    private final BaseDatabase database;

    CustomerSettings(BaseDatabase database) {
        this.database = database;
    }

    /**
     * A storage failure is swallowed and reported as false, so false means either that there is no
     * such customer or that the look-up failed.
     */
    public boolean hasCustomer(String code) {
        try {
            return findByCode(code) != null;
        } catch (StorageException e) {
            return false;
        }
    }

    /**
     * Only the search's code is used, so this behaves exactly like findByCode.
     */
    public CustomerParty find(CustomerSearch search) throws StorageException {
        return findByCode(search.getCode());
    }

    // The active customer holding a valid active card with this code, or null.
    public CustomerParty findByCode(String code) throws StorageException {
        try {
            DataRecord record = CustomerDataExchange.readCustomerByCardCode(database.openSession(), code,
                    database.getIdMapper(), false, false, true);
            return record == null ? null : new CustomerParty(record);
        } catch (DbException | ReceiptException2 e) {
            // Both library errors are folded into one StorageException with their message kept.
            throw new StorageException(e.getMessage(), e);
        }
    }

    // Active customers whose name or short name contains the text, or whose tax id is the text.
    public CustomerParty[] findByText(String text) throws StorageException {
        // Example: text "ABC" binds "%ABC%" to the name and short-name LIKEs and plain "ABC" to
        // the Nip equality. A tax id must therefore match exactly, while names match anywhere. A %
        // or _ inside the text also acts as a LIKE wildcard.
        List<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.stringParam(1, "%" + text + "%"));
        params.add(DbConnectionFactory.stringParam(2, "%" + text + "%"));
        params.add(DbConnectionFactory.stringParam(3, text));
        return query("SELECT * FROM Customer WHERE IsActive = 1 AND (Name LIKE ? OR AbbrevName LIKE ? OR Nip = ?)"
                + " ORDER BY Name", params);
    }

    // Active customers whose name contains the text.
    public CustomerParty[] findByName(String text) throws StorageException {
        return query("SELECT * FROM Customer WHERE IsActive = 1 AND Name LIKE ? ORDER BY Name",
                DbConnectionFactory.stringParams("%" + text + "%"));
    }

    public CustomerParty get(ProductRef2 ref) throws StorageException {
        try {
            DataRecord record = CustomerDataExchange.readCustomerById(ref, database.openSession(),
                    database.getIdMapper(), false, true);
            return record == null ? null : new CustomerParty(record);
        } catch (DbException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    public CustomerCatalog getCatalog() {
        return this;
    }

    /**
     * Returns an empty array, never null, when no row matches. Rows keep the order set by the
     * SQL's ORDER BY Name.
     */
    private CustomerParty[] query(String sql, List<QueryParam2> params) throws StorageException {
        List<CustomerParty> found = new ArrayList<CustomerParty>();
        try {
            RecordCursor cursor = DbConnectionFactory.query(database.openSession(), sql, params,
                    DbConnectionFactory.defaultMapper(), true);
            while (cursor.next()) {
                found.add(new CustomerParty(cursor.getRecord()));
            }
            cursor.close();
        } catch (DbException e) {
            throw new StorageException(e.getMessage(), e);
        }
        return found.toArray(new CustomerParty[0]);
    }
}
