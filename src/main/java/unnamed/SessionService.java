/*
 * Contract over stored sale settings: list them, find one by name, save one, remove one by id,
 * report a read-only flag and give the settings period.
 */
package unnamed;

/**
 * Stored sale settings of the session, with their period.
 */
public interface SessionService {

    void remove(ProductRef2 id) throws StorageException;

    SaleSetting[] getSettings();

    boolean isReadOnly();

    void save(SaleSetting setting) throws StorageException;

    SaleSetting find(String name) throws NotFoundException;

    DatePeriod getPeriod();
}
