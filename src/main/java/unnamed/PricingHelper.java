/*
 * Package-private holder of the InvoiceEditorImpl it serves, set once in a final field.
 */
package unnamed;

// The pricing side of an invoice editor, made once per editor (getPricingHelper).
class PricingHelper {

    final InvoiceEditorImpl editor;

    PricingHelper(InvoiceEditorImpl editor) {
        this.editor = editor;
    }
}
