/*
 * A read-only view of one cashier's status, name, code and shift totals; only getters are
 * declared.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.CashierProfile;
import unnamed.ShiftData;

/**
 * One cashier shown by the cashier-shift monitor.
 */
public interface CashierInfo {

    CashierProfile getStatus();

    String getName();

    String getCode();

    ShiftData getTotals();
}
