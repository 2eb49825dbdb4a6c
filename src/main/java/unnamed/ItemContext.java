package unnamed;

// The customer rows a picker shows: the customer id and licence plate of each.
public interface ItemContext {

    ProductRef2 getCustomerId(int index);

    String getLicensePlate(int index);
}
