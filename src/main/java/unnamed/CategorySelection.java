/*
 * Declares a row view of categories by record number, with a name, a depth and a child flag per
 * row, a refresh, and one RecordSetListener.
 */
package unnamed;

/** The rows of the category list as a session holds them. */
public interface CategorySelection {

    void refresh();

    int getCount();

    ProductRef2 getId(int recNo) throws CategoryDataException;

    String getName(int recNo);

    int getDepth(int recNo);

    boolean hasChildren(int recNo);

    void setListener(RecordSetListener listener);
}
