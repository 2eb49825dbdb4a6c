package unnamed;

// One lot (batch) of a product, as LotService returns it.
public interface Lot {

    // The lot's identifier; lots are ordered by it (KeyComparator).
    ProductRef2 getKey();
}
