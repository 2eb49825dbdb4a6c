/*
 * Lists, finds by code, saves and deletes receipt entries, and reports the edit lock and current
 * date; lookups and changes throw ReceiptException2.
 */
package unnamed;

/** The receipt entries (fast-sale keys) for their editor. */
public interface ReceiptEntrySource {

    void deleteEntry(ProductRef2 prodId) throws ReceiptException2;

    ReceiptEntry[] getEntries();

    boolean isEditLocked();

    void saveEntry(ReceiptEntry receipt) throws ReceiptException2;

    ReceiptEntry findEntry(String code) throws ReceiptException2;

    DatePeriod getCurrentDate();
}
