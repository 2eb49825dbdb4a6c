/*
 * Checked exception carrying a message and an integer code; the cause constructor leaves the code
 * at 0.
 */
package unnamed;

public class ErrorCodeException extends Exception {

    private int code = 0;


    public ErrorCodeException(String message, int code) {
        super(message);
        this.code = code;
    }


    public ErrorCodeException(String message, Throwable cause) {
        super(message, cause);
    }


    public int getCode() {
        return code;
    }

}
