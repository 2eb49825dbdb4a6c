/*
 * Declares the stored categories: load, save and remove by ProductRef2, each failing with
 * StorageException, plus their row table and the read-only and enabled switches.
 */
package unnamed;

/**
 * Stored categories with their table.
 */
public interface CategoryService {

    CategoryTable getTable();

    void remove(ProductRef2 id) throws StorageException;

    boolean isReadOnly();

    boolean isEnabled();

    CategoryList load(ProductRef2 id) throws StorageException;

    void save(CategoryList list) throws StorageException;
}
