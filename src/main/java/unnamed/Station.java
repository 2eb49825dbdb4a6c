/*
 * Holds one station's id, name, order and kind in final fields set once by the constructor;
 * StationFactory fills them from a record, using 0 for a missing order and null for an unknown
 * kind.
 */
package unnamed;

// A station (a Pos row): its id, name, order and kind.
public class Station {

    private final ProductRef2 id;
    private final String name;
    private final int order;
    private final StationType type;

    public Station(ProductRef2 id, String name, int order, StationType type) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.type = type;
    }

    public ProductRef2 getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public StationType getType() {
        return type;
    }
}
