/*
 * Checked exception that carries a message only, with no cause.
 */
package unnamed;

// The product cache holds no entry for the key asked for (ProductCache).
public class CacheMissException extends Exception {

    public CacheMissException(String message) {
        super(message);
    }
}
