/*
 * Declares what the assortment windows need. Barcode rows are addressed by record number through
 * getCount, getId and getCode. It also covers link lookups, single and bulk assortment reads, save
 * and delete, two edit-lock checks, a code-reuse check and a single change listener.
 */
package unnamed;

// The assortments and their barcodes for the assortment windows (ProductQueryAdapter).
public interface AssortmentSource {

    void deleteAssortment(ProductRef2 prodId) throws AssortmentException;

    void refresh();

    int getCount();

    ProductRef2 getId(int recNo) throws AssortmentLookupException;

    String getCode(int recNo) throws AssortmentLookupException;

    boolean isEditLocked();

    boolean isEditLockedGlobally();

    ProductRef2[] getLinkedIds(ProductRef2 prodId) throws AssortmentLookupException;

    ProductRef2 getLinkedId(ProductRef2 prodId) throws AssortmentLookupException;

    boolean isCodeUsedElsewhere(String btCode, ProductRef2 exceptProdId);

    Assortment getAssortment(ProductRef2 prodId) throws AssortmentException;

    Assortment[] getAssortments() throws AssortmentException;

    void setListener(AssortmentListener previewData);

    void saveAssortment(Assortment product) throws AssortmentException;
}
