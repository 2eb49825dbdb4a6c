/*
 * Carries to a listener the PosContextSnapshot taken when the cashier event happened; the
 * reference is final and cannot be changed after construction.
 */
package pl.com.galnolix.cashierevents;

import unnamed.PosContextSnapshot;

/** What a cashier event carries: the sale context at the time of the event. */
public class CashierEventData {

    private final PosContextSnapshot context;

    public CashierEventData(PosContextSnapshot context) {
        this.context = context;
    }

    public PosContextSnapshot getContext() {
        return context;
    }
}
