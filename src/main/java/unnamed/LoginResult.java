/*
 * Immutable pair of a LoginAction and a message, both set once in the constructor; neither is
 * checked, so either may be null.
 */
package unnamed;

/**
 * The decision of a LoginHandler on a cashier login: what to do with the shift, and the message
 * shown when the login is aborted.
 */
public class LoginResult {

    private final LoginAction action;
    private final String message;

    public LoginResult(LoginAction action, String message) {
        this.action = action;
        this.message = message;
    }

    public LoginAction getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }
}
