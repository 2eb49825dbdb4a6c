/*
 * Sets up a DetailSetMapper for customer rows, with CustomerId as the identifier and IsDeleted
 * added.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;

/**
 * Row mapper of customer rows with their detail lists (cards, descriptions, plates, accounts...)
 * tied by the key fields; CustomerId becomes an identifier and IsActive is also read inverted as
 * IsDeleted.
 */
class CustomerDataSet extends DetailSetMapper {

    CustomerDataSet(DbConnection3 conn, IdentifierFactory ids, boolean synchronizeAccounts, boolean fullSynchronization) {
        super(ids, "CustomerId");
        deletedFlag();
    }

    void setKeyFields(String[] keyFields) {
        setKeys(keyFields);
    }

    void addDetail(String name, RecordCursor cursor) {
        // Call setKeyFields first, because add groups the cursor's rows straight away by the key
        // fields set at that moment; each call adds one list column.
        add(name, cursor);
    }
}
