/*
 * Storage contract for cashier entries. isReadOnly tells callers whether remove and save can
 * succeed; CashierDao answers true and throws from both.
 */
package unnamed;

import pl.com.galnolix.pos72db.DbEntry;

/**
 * Stored entries of the cashiers, with lookup by name and by page.
 */
public interface CashierRepository {

    void remove(ProductRef2 id) throws StorageException;

    RepositoryEntry[] getEntries();

    boolean isReadOnly();

    void save(RepositoryEntry entry) throws StorageException;

    RepositoryEntry find(String name) throws NotFoundException;

    DbEntry findRecord(String page) throws StorageException;
}
