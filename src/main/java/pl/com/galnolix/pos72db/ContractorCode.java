/*
 * Keeps only the CustomerId of the customer found for an external id through
 * Customer.readByExternalId; no other column is kept.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** The customer found by its central-database id (ExternalId). */
public class ContractorCode {

    private final Integer id;

    private ContractorCode(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** Null when no customer has the external id. */
    public static ContractorCode findByCode(DbConnection3 conn, String externalId, boolean forUpdate, boolean close)
            throws DbException {
        Customer customer = Customer.readByExternalId(conn, externalId, forUpdate, close);
        // When several customers share the external id, the lowest CustomerId wins, because that
        // lookup sorts by CustomerId.
        return customer == null ? null : new ContractorCode(customer.getCustomerId());
    }
}
