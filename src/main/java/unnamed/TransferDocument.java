/*
 * Gives a transfer document's id and number, and maps each of its item ids back to the id of the
 * item it came from.
 */
package unnamed;

// A transfer document created from sale lines, with the mapping of its item ids.
public interface TransferDocument {

    ProductRef2 getDocumentId();

    // The source item id for the given item id of the transfer document, or null.
    ProductRef2 getSourceItemId(ProductRef2 mwItemId);

    String getDocumentNumber();
}
