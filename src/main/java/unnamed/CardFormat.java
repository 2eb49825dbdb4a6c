/*
 * Contract for a customer card format: whether a scanned code is rewritten, and the rewrite
 * itself.
 */
package unnamed;

// A customer card number format.
public interface CardFormat {

    // Whether the scanned code is converted to another card code.
    boolean convertsCode();

    String toCardCode(String code);
}
