/*
 * Keeps a fixed reference to the owning PosPremiumController, set once at construction and never
 * replaced.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

// The controller behind a receipt editor handed out by PosPremiumController.createReceiptEditor.
class ReceiptEditorCallbacks {

    private final PosPremiumController owner;

    ReceiptEditorCallbacks(PosPremiumController owner) {
        this.owner = owner;
    }
}
