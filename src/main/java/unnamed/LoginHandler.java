/*
 * Single-method strategy that maps operator id, role type and shift list to a LoginResult, so each
 * login mode is its own implementation.
 */
package unnamed;

/**
 * Decides, on a cashier login, whether to open a new shift, continue the existing one or abort,
 * given the operator's role type (0 cashier, 2 supervisor, 3 manager, 4 service) and the current
 * shifts. It is the login mode that a caller hands to CashierService.logIn.
 */
public interface LoginHandler {

    LoginResult login(ProductRef2 operatorId, int operatorType, RecordList shifts);
}
