/*
 * Declares the category operations the application uses: load, save and remove of one category by
 * ProductRef2, row access by index for a table, refresh, the read-only and enabled switches, and
 * the TableListener that hears of changes.
 */
package unnamed;

/**
 * The categories as the application edits them, with the application's read-only switch.
 */
public interface CategoryModel {

    void remove(ProductRef2 id) throws CategoryException;

    int getRowCount();

    String getRowName(int row);

    int getRowValue(int row);

    boolean isReadOnly();

    boolean isEnabled();

    CategoryList load(ProductRef2 id) throws CategoryException;

    void save(CategoryList list) throws CategoryException;

    ProductRef2 getId(int row) throws CategoryException;

    void refresh();

    boolean isRowEnabled(int row);

    void setListener(TableListener listener);
}
