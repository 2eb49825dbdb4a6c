/*
 * The three shift outcomes that a LoginHandler's decision can carry.
 */
package unnamed;

// What a cashier login does with the shift (LoginResult.getAction()).
public enum LoginAction {
    AbortLogin, CreateNewShift, ContinueExistingShift
}
