/*
 * Read operations for the monitor, each declaring StorageException: list operators with their
 * shifts, look up an operator for its name, and read a shift's status or its totals.
 */
package unnamed;

/**
 * Shifts of the cashiers for the live cashier-shift monitor.
 */
public interface ShiftService {

    /** An operator as the monitor shows it. */
    interface Operator {
        String getName();
    }

    // Operators with their current shift: OperatorId, ShiftId, OperatorType, OperatorActive, PosName.
    RecordList getOperatorShifts() throws StorageException;

    Operator getOperator(ProductRef2 operatorId) throws StorageException;

    CashierProfile getShiftStatus(ProductRef2 shiftId) throws StorageException;

    // Totals of the shift; period limits the documents read (null: the whole shift).
    ShiftData getShiftData(ProductRef2 shiftId, DatePeriod period) throws StorageException;
}
