/*
 * Fixed set of failure reasons; each constant carries no data beyond its name and ordinal.
 */
package unnamed;

/**
 * Reason of a failed cashier login (CashierLoginException).
 */
public enum LoginErrorCode {
    OTHER_ERROR, LOGIN_IMPOSSIBLE, CASH_IN_ERROR, OPEN_TRANZACTION_ERROR, OFFLINE_OPERATOR_CANOT_LOGIN,
    ONLINE_OPERATOR_CANOT_LOGIN, OPERATOR_ALREADY_LOG_IN
}
