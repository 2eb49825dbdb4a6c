/*
 * Gets, saves and deletes units of measure by id, and reports whether the store may be edited or
 * only read.
 */
package unnamed;

// Store of the Unit records (UnitOfMeasureRepository).
public interface UnitStore {

    UnitOfMeasure getUnit(ProductRef2 id) throws ProductLookupException;

    void saveUnit(UnitOfMeasure unit) throws StorageException;

    void deleteUnit(ProductRef2 vatRateID) throws StorageException;

    boolean isEditable();

    CashierChangeListener iterator();

    boolean isReadOnly();
}
