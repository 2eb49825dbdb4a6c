/*
 * Exposes a DataService's document entries and links through the DocumentEntrySource interface.
 * Each lookup or write forwards to the matching service method and rewraps a ServiceException as
 * DocumentDataException, keeping its message and cause. getEntries forwards without any wrapping.
 * The service is set only by the constructor and used by every call.
 */
package unnamed;

import pl.com.galnolix.pos72db.DocumentLink;

class DocumentServiceAdapter implements DocumentEntrySource {

    private DataService service = null;

    @Override
    public void deleteEntry(final ProductRef2 prodId) throws DocumentDataException {
        try {
            service.deleteDocumentEntry(prodId);
        } catch (ServiceException ex) {
            throw new DocumentDataException(ex.getMessage(), ex);
        }
    }

    @Override
    public DocumentEntry[] getEntries() {
        return service.getDocumentEntries();
    }

    @Override
    public DocumentEntry findEntry(final String code) throws DocumentDataException {
        try {
            return service.findDocumentEntry(code);
        } catch (ServiceException ex) {
            throw new DocumentDataException(ex.getMessage(), ex);
        }
    }

    /**
     * Always false, so this source never reports its entries as locked for editing.
     */
    @Override
    public boolean isEditLocked() {
        return false;
    }

    @Override
    public void saveEntry(DocumentEntry order) throws DocumentDataException {
        try {
            service.saveDocumentEntry(order);
        } catch (ServiceException ex) {
            throw new DocumentDataException(ex.getMessage(), ex);
        }
    }

    public DocumentServiceAdapter(DataService service) {
        this.service = service;
    }

    @Override
    public DocumentLink findLink(final String refName) throws DocumentDataException {
        try {
            return service.findDocumentLink(refName);
        } catch (ServiceException ex) {
            throw new DocumentDataException(ex.getMessage(), ex);
        }
    }

}
