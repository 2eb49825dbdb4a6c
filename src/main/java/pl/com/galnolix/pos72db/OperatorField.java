package pl.com.galnolix.pos72db;

/**
 * An operator field read or written by CashierService.readOperatorName / setOperatorField. The
 * code names no constant of it.
 */
public enum OperatorField {
}
