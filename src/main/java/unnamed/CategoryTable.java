/*
 * Declares category rows by index, each with a name, a text value and an enabled flag, plus a
 * refresh and one CategoryListener that reports loading.
 */
package unnamed;

/**
 * Rows of the categories: name and value of each, loaded in the background.
 */
public interface CategoryTable {

    int getRowCount();

    String getName(int row);

    String getValue(int row);

    ProductRef2 getId(int row) throws CategoryException;

    boolean isRowEnabled(int row);

    void refresh();

    void setListener(CategoryListener listener);
}
