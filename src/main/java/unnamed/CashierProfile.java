/*
 * Seven constants with no fields; every mapping to stored codes lives outside the enum.
 */
package unnamed;

// Status of an operator shift; the stored codes are mapped by OperatorShiftDb and ShiftHelper.
public enum CashierProfile {
    SHIFT_STATUS_OPEN, SHIFT_STATUS_LOCK, SHIFT_STATUS_CLOSED, SHIFT_STATUS_DAY_CLOSED,
    SHIFT_STATUS_CLEARED, SHIFT_STATUS_ERROR, SHIFT_SERVICE_OPEN
}
