/*
 * Stores the references selected in the loader's window when the action fires, so the opener can
 * read them afterwards with getDocuments, together with the person fixed at construction. An empty
 * selection leaves the stored array as it was. That array starts empty, so getDocuments never
 * returns null.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Packs the documents selected in the window for one person (the invoice buyer); the window's
 * opener takes them with getDocuments. Nothing selected: an error is shown.
 */
public class PackDocsAction implements ActionListener {

    private final ButtonFactory buttonFactory;
    private final DocumentLoader loader;
    private final DocumentController controller;
    private final ProductRef2 person;
    private ProductRef2[] documents = new ProductRef2[0];

    public PackDocsAction(ButtonFactory buttonFactory, DocumentLoader loader, DocumentController controller, ProductRef2 person) {
        this.buttonFactory = buttonFactory;
        this.loader = loader;
        this.controller = controller;
        this.person = person;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ProductRef2[] chosen = loader.getWindow().getSelectedRefs();
        if (chosen.length == 0) {
            buttonFactory.showError("Błąd", "Nie wybrano dokumentów", null);
            return;
        }
        // Only a non-empty selection replaces the stored array, and it is kept as the window
        // returned it.
        documents = chosen;
    }

    public ProductRef2[] getDocuments() {
        return documents;
    }

    public ProductRef2 getPerson() {
        return person;
    }
}
