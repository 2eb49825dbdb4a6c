package unnamed;

// A document editor (delivery, warehouse, return): closes the edited document.
public interface DocumentEditor {

    // saves the document and prints it where the kind of document asks for it
    void finishDocument() throws DiscountException;
}
