/*
 * Carries every loyalty failure. getKind classifies it first by a server error code and otherwise
 * by the type of its cause.
 */
package unnamed;

import java.net.SocketTimeoutException;

class LoyaltyException extends Exception {

    /**
     * -1 means no server code. Only the (int, String) constructor can set another value, and
     * getKind checks it before looking at the cause.
     */
    private int errorCode = -1;

    public LoyaltyException(int code, String message) {
        super(String.format("Błąd nr %d przysłany przez serwer Polskie ePłatności.\r\n\"%s\"", code, message));
        this.errorCode = code;
    }

    public LoyaltyException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoyaltyException(String message) {
        super(message);
    }

    public LoyaltyErrorKind getKind() {
        if (errorCode != -1)
            return LoyaltyErrorKind.Native;

        if (getCause() instanceof SocketTimeoutException) {
            return LoyaltyErrorKind.Socket;
        }
        if (getCause() instanceof CommunicationException) {
            return LoyaltyErrorKind.XML;
        }
        return LoyaltyErrorKind.Unknown;
    }
}
