/*
 * One shared instance hands out reserved identifiers; get returns a newly created empty identifier
 * from IdentifierFactories for any entry number.
 */
package unnamed;

// The reserved identifiers of the document editors; entry 1 is the id of a document not saved yet
// (the empty identifier).
public class ProductRefRegistry {

    private static final ProductRefRegistry INSTANCE = new ProductRefRegistry();

    public static ProductRefRegistry getInstance() {
        return INSTANCE;
    }

    public ProductRef2 get(int entry) {
        return IdentifierFactories.create().createNullIdentifier();
    }
}
