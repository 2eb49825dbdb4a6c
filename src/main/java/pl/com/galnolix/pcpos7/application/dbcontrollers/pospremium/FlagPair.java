/*
 * Both flags are set once in the constructor and only read afterwards; the getters are
 * package-private, so only this package reads them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ReceiptSaveResult;

// Result of recording an operator work-time event: logged, or refused as a repeat within a day.
class FlagPair implements ReceiptSaveResult {

    private final boolean logged;
    private final boolean refused;

    FlagPair(boolean logged, boolean refused) {
        this.logged = logged;
        this.refused = refused;
    }

    boolean isLogged() {
        return logged;
    }

    boolean isRefused() {
        return refused;
    }
}
