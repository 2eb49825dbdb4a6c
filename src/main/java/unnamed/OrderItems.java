/*
 * Indexed access to order lines: get returns the whole line, while the other methods read single
 * attributes of the line at the same index, including whether it is cancelled or a recipe
 * component.
 */
package unnamed;

// The lines of an order, by index (the host application's order model).
public interface OrderItems {

    int size();

    OrderItem get(int index);

    boolean isCancelled(int index);

    // a product of a gastro set sold as a recipe (the set carries it)
    boolean isRecipeComponent(int index);

    String getCode(int index);

    ItemQuantity getUnitQuantity(int index);

    Amount getQuantity(int index);

    Amount getPrice(int index);

    Amount getPriceNet(int index);

    Amount getDiscount(int index);

    TaxRates getTaxRates(int index);

    Integer getOrdinal(int index);

    ItemLots getLots(int index, boolean reserve);
}
