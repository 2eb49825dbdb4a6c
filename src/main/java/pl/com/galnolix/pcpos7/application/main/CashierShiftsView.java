/*
 * Declares what a shift monitor provides: an indexed list of cashiers, per-index and per-column
 * visibility, and visible and selected listeners that are added and removed in pairs. It also has
 * a running flag and a refresh interval. Visibility uses Boolean, so an index may also report
 * null.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.CashierProfile;

/**
 * Live view of the cashiers' shifts (PosAdmin): cashiers, their visibility, totals and listeners.
 */
public interface CashierShiftsView {

    CashierInfo[] getCashiers();

    boolean isDirty();

    int getCount();

    Boolean[] getColumnVisibility();

    void setColumnVisible(int index, boolean value);

    StateColumn[] getStateColumns();

    void setVisibleListener(ShiftsListener listener);

    void removeVisibleListener(ShiftsListener listener);

    void setSelectedListener(ShiftsListener listener);

    void removeSelectedListener(ShiftsListener listener);

    Boolean isVisible(int index);

    void setVisible(int index, Boolean value);

    void notifyVisibleListener();

    CashierProfile[] getStatuses();

    void setStatuses(CashierProfile[] statuses);

    boolean isRunning();

    // true: totals of the visible cashiers are summed and sent.
    void setRunning(boolean value);

    OperatorsState getOperatorsState();

    RefreshInterval getRefreshInterval();

    void setRefreshInterval(RefreshInterval interval);
}
