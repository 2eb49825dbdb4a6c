/*
 * Keeps a reference to its owning invoice editor and holds no other state.
 */
package unnamed;

// The line-editing side of an invoice editor, made once per editor (getItemsHelper).
class ItemsHelper {

    final InvoiceEditorImpl editor;

    ItemsHelper(InvoiceEditorImpl editor) {
        this.editor = editor;
    }
}
