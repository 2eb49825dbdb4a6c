/*
 * A single lookup returning the Currency for a given id.
 */
package unnamed;

// The currencies of the cash desk, looked up by id (AppContext.getCurrencyService).
public interface CurrencyService {

    Currency getCurrency(ProductRef2 id);
}
