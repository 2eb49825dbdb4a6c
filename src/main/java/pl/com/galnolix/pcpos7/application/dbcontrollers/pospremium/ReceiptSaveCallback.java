/*
 * Holds a fixed reference to the owning PosPremiumController, set at construction, as a
 * ReceiptOptions implementation.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ReceiptOptions;

// The controller's options handed to DbLibDocument.processReceipt with a saved receipt.
class ReceiptSaveCallback implements ReceiptOptions {

    private final PosPremiumController owner;

    ReceiptSaveCallback(PosPremiumController owner) {
        this.owner = owner;
    }
}
