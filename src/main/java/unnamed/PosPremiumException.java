/*
 * Checked exception used by the sync handlers, with or without a wrapped cause.
 */
package unnamed;

public class PosPremiumException extends Exception {

	public PosPremiumException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public PosPremiumException(String message) {
		super(message);
	}
}
