/*
 * Base class for list window behavior. Subclasses must give the title, the description and what
 * opening a row does. Every other method has a default: single selection, close on choice, no
 * print button, and asking for a number first.
 */
package unnamed;

/**
 * What a document list window does with its rows: opens (and may print) the document of the
 * chosen row. Subclasses give the list's title and description and open the documents.
 */
public abstract class ListAction {

    /**
     * The list this action works on, which can be asked for row ids through getRefAt.
     */
    protected final ListOwner owner;

    public ListAction(ListOwner owner) {
        this.owner = owner;
    }

    public ListOwner getOwner() {
        return owner;
    }

    public String getButtonCaption() {
        // Default caption of the choose button.
        return "Wybierz";
    }

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract void openDocumentAt(int i);

    // caption of the print button; null: the list prints nothing
    public String getPrintLabel() {
        return null;
    }

    /**
     * Does nothing by default; override it together with getPrintLabel.
     */
    public void printDocumentAt(int i) {
    }

    public boolean isMultiSelect() {
        return false;
    }

    public boolean isCloseOnSelect() {
        return true;
    }

    // rows chosen in a multi-select list; true closes the list
    public boolean onDocumentsChosen(DocumentEntry[] refs) {
        // By default the chosen rows are ignored and the result follows isCloseOnSelect, which is
        // true unless overridden.
        return isCloseOnSelect();
    }

    // asks for a document number before the list opens; false: the list is not shown
    public boolean askDocumentNumber() {
        return true;
    }
}
