/*
 * Wraps a ReceiptEditorCallbacks instance, kept in a final field for the editor's lifetime, as a
 * ReceiptEditor implementation.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ReceiptEditor;

// The receipt editor of the POS database, over the controller's callbacks.
class ReceiptEditorAdapter implements ReceiptEditor {

    private final ReceiptEditorCallbacks callbacks;

    ReceiptEditorAdapter(ReceiptEditorCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
