/*
 * Supplies an inventory line's product id, code, unit, purchase price and gross purchase price.
 */
package unnamed;

// The product an inventory line is filled from: its id, code, unit and purchase prices.
public interface LineSource {

    // the product id
    ProductRef2 getRef();

    String getCode();

    String getUnit();

    Amount getPurchasePrice();

    Amount getPurchasePriceGross();
}
