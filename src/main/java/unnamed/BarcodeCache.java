/*
 * Record-number access to the cached barcodes, with refresh and one record-set listener.
 */
package unnamed;

// The cached barcodes of the assortment, by record number.
public interface BarcodeCache {

    void refresh();

    int getCount();

    ProductRef2 getId(int recNo) throws AssortmentLookupException;

    String getCode(int recNo) throws AssortmentLookupException;

    void setListener(RecordSetListener listener);
}
