/*
 * A process-wide singleton: getInstance always returns the one instance. The service it holds
 * starts as a placeholder that throws RecordException on every save until setDocumentService
 * installs another one.
 */
package unnamed;

// Holds the document service that stores data kept beside a document (the external printer's print data).
public final class RecordFactory {

    // Stores the external print data of a receipt (pos id, receipt id).
    public interface DocumentService {
        void saveExternalData(byte[] data, int posId, int receiptId) throws RecordException;
    }

    private static final RecordFactory instance = new RecordFactory();

    /**
     * Volatile so that a service installed on one thread is seen by callers on other threads.
     */
    private volatile DocumentService documentService = new DocumentService() {
        public void saveExternalData(byte[] data, int posId, int receiptId) throws RecordException {
            throw new RecordException("Brak us\u0142ugi zapisu danych wydruku zewn\u0119trznego");
        }
    };

    private RecordFactory() {
    }

    public static RecordFactory getInstance() {
        return instance;
    }

    public DocumentService getDocumentService() {
        return documentService;
    }

    /**
     * A null argument is stored as it is, and getDocumentService then returns null.
     */
    public void setDocumentService(DocumentService service) {
        this.documentService = service;
    }
}
