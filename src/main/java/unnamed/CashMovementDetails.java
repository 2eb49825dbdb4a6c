/*
 * Read-only view that CashMovementDocument implements: the stored record and its cashier.
 */
package unnamed;

// A stored cash movement document (pay-in or pay-out) with the cashier who made it.
public interface CashMovementDetails {

    DataRecord getRecord();

    Cashier getCashier();
}
