/*
 * Carries only a message; no cause can be attached through this class.
 */
package unnamed;

// A Currency row that cannot be turned into a currency (AppContext2.toCurrency).
public class CurrencyException extends DataConversionException {

    public CurrencyException(String message) {
        super(message);
    }
}
