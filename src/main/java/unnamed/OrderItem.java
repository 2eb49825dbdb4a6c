/*
 * Read-only view of one order line: its own id and product id, product type, description,
 * discounts and a price looked up by level; getGastroSet adds set detail for set products.
 */
package unnamed;

import java.util.List;

// A line of the order an invoice is made from (the host application's order model).
public interface OrderItem {

    ProductRef2 getId();

    ProductRef2 getProductId();

    ProductType getProductType();

    // for a gastro set: how the set is sold
    GastroSet getGastroSet();

    // the product's price at a price level
    Amount getPrice(int level);

    List<ItemDiscount> getDiscounts();

    String getDescription();

    interface GastroSet {

        // the set is sold as one item with a recipe, not as its products
        boolean isSoldAsRecipe();
    }
}
