/*
 * A read-only view of the option: identifier, price and display name, with no setters.
 */
package unnamed;

/**
 * An extended-warranty option sold with a product.
 */
public interface WarrantyOptionItem {

    ProductRef2 getId();

    Amount getPrice();

    String getName();
}
