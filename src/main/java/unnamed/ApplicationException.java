/*
 * Checked exception thrown by RemoteService operations; it carries a message and, optionally, the
 * underlying cause.
 */
package unnamed;

/**
 * Application exceptions live in this class.
 */
public class ApplicationException extends Exception {
   public ApplicationException(String message) {
      super(message);
   }

   public ApplicationException(String message, Throwable t) {
      super(message, t);
   }
}
