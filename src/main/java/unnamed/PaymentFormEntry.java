/*
 * Immutable pair of a payment form key and its description, both set once in the constructor and
 * returned as given.
 */
package unnamed;

// A payment form as named in shift totals: its key and description.
public class PaymentFormEntry {

    private final ProductRef2 key;
    private final String description;

    public PaymentFormEntry(ProductRef2 key, String description) {
        this.key = key;
        this.description = description;
    }

    public ProductRef2 getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
