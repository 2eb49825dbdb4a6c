/*
 * Entries are deleted by product id but found by code; finding, deleting, saving and the link
 * lookup may throw DocumentDataException, while getEntries and isEditLocked declare nothing.
 */
package unnamed;

import pl.com.galnolix.pos72db.DocumentLink;

// The document entries and links for their editor.
interface DocumentEntrySource {

    void deleteEntry(ProductRef2 prodId) throws DocumentDataException;

    DocumentEntry[] getEntries();

    DocumentEntry findEntry(String code) throws DocumentDataException;

    boolean isEditLocked();

    void saveEntry(DocumentEntry entry) throws DocumentDataException;

    DocumentLink findLink(String refName) throws DocumentDataException;
}
