/*
 * Immutable pair of a group id and its name. Both are set once in the constructor and only read
 * afterwards.
 */
package unnamed;

/**
 * A group of POS stations sharing one configuration.
 */
public class PosGroup {

    private final ProductRef2 id;
    private final String name;

    public PosGroup(ProductRef2 id, String name) {
        this.id = id;
        this.name = name;
    }

    public ProductRef2 getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
