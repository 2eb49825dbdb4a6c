/*
 * Entries are found by name and removed by id, while findRecord reaches a stored database entry by
 * page directly. Callers can consult isReadOnly before changing anything.
 */
package unnamed;

import pl.com.galnolix.pos72db.DbEntry;

/**
 * The cashier repository as the application uses it, with the application's read-only switch.
 */
public interface RepositoryPort {

    void remove(ProductRef2 id) throws RepositoryException;

    RepositoryEntry[] getEntries();

    boolean isReadOnly();

    void save(RepositoryEntry entry) throws RepositoryException;

    RepositoryEntry find(String name) throws RepositoryException;

    DbEntry findRecord(String page) throws RepositoryException;
}
