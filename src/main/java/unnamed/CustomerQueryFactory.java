/*
 * Public entry point to the package-private CustomerQuery constructor; arguments are passed
 * unchanged.
 */
package unnamed;

// Creates customer searches.
public final class CustomerQueryFactory {

    private CustomerQueryFactory() {
    }

    public static CustomerQuery create(String code, String shop, String workstation) {
        return new CustomerQuery(code, shop, workstation);
    }
}
