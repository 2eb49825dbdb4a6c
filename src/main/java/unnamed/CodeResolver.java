package unnamed;

/**
 * Resolves a scanned code to a customer card or to a product.
 */
public interface CodeResolver {

    // null when no customer has the card.
    CustomerResult findCustomer(String code) throws LookupException;

    // null when no product has the code.
    ItemResult findItem(String code) throws LookupException;
}
