/*
 * Only holds the model given at construction and hands it back; it draws nothing itself.
 */
package unnamed;

// Shows the document of a document model.
public class DocumentDisplay implements DocumentView {

    private final DocumentModel model;

    public DocumentDisplay(DocumentModel model) {
        this.model = model;
    }

    public DocumentModel getModel() {
        return model;
    }
}
