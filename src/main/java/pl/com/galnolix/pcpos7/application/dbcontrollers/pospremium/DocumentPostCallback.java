/*
 * Holds only the controller it was built for, fixed at construction.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ReceiptOptions;

// The controller's options handed to DbLibDocument.cancelReceipt with a cancelled receipt.
class DocumentPostCallback implements ReceiptOptions {

    private final PosPremiumController owner;

    DocumentPostCallback(PosPremiumController owner) {
        this.owner = owner;
    }
}
