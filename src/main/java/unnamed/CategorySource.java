/*
 * Declares the category list a window uses: rows by record number with name, depth and child flag,
 * load, save and delete of one category, the edit lock and hierarchy switches, refresh, and a
 * CategoryListener for progress.
 */
package unnamed;

/** The product categories as a list for the category window. */
public interface CategorySource {

    void deleteCategory(ProductRef2 productRef) throws CategoryDataException;

    void refresh();

    int getCount();

    ProductRef2 getId(int recNo) throws CategoryDataException;

    String getName(int recNo);

    int getDepth(int recNo);

    boolean isEditLocked();

    boolean isHierarchyEnabled();

    boolean hasChildren(int recNo);

    CategoryList getCategory(ProductRef2 prodId) throws CategoryDataException;

    void setListener(CategoryListener listener);

    void saveCategory(CategoryList categoryList) throws CategoryDataException;
}
