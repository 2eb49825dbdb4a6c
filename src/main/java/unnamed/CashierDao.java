/*
 * Holds operator rows from the connection's data source in memory. init() reloads the list,
 * getEntries and find read it, and every write throws StorageException. find matches the Name
 * field, and findRecord reuses it, turning a miss into a StorageException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.DbEntry;

/**
 * The cashiers of a CashDeskService: the operators of its data source (OperatorId, Name = login,
 * FamilyName, FirstName), read at init(). The PosAdmin source has no operator writes, so the
 * repository is read-only.
 */
class CashierDao implements CashierRepository {

    // One operator row of the repository.
    static class Entry implements RepositoryEntry, DbEntry {
        /**
         * The raw operator row; find reads its Name field.
         */
        final DataRecord record;

        Entry(DataRecord record) {
            this.record = record;
        }
    }

    private final ConnectionSource connection;
    private final List<Entry> entries = new ArrayList<Entry>();

    CashierDao(ConnectionSource connection) {
        this.connection = connection;
    }

    void init() throws ConnectionException {
        try {
            RecordCursor rows = connection.getData().readOperators();
            // Cleared only after readOperators returns, so a failing query leaves the previous
            // entries in place.
            entries.clear();
            while (rows.next()) {
                entries.add(new Entry(rows.getRecord()));
            }
            rows.close();
        } catch (DatabaseException e) {
            // Database errors surface to the caller as ConnectionException with the same message.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public void remove(ProductRef2 id) throws StorageException {
        throw new StorageException("Repozytorium kasjer\u00f3w jest tylko do odczytu");
    }

    @Override
    public RepositoryEntry[] getEntries() {
        // A new array on each call, empty until init() has run.
        return entries.toArray(new RepositoryEntry[entries.size()]);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void save(RepositoryEntry entry) throws StorageException {
        throw new StorageException("Repozytorium kasjer\u00f3w jest tylko do odczytu");
    }

    // The cashier with this login name.
    @Override
    public RepositoryEntry find(String name) throws NotFoundException {
        // Linear scan in load order, where the first row whose Name equals the argument exactly
        // wins. Rows without a Name are skipped, and a null argument matches nothing.
        for (Entry e : entries) {
            if (e.record.hasValue("Name") && e.record.getString("Name").equals(name)) {
                return e;
            }
        }
        throw new NotFoundException("Nie znaleziono kasjera " + name);
    }

    // The cashier with this login name, as a stored record.
    @Override
    public DbEntry findRecord(String page) throws StorageException {
        try {
            // The cast holds because find only returns Entry objects from this list.
            return (Entry) find(page);
        } catch (NotFoundException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }
}
