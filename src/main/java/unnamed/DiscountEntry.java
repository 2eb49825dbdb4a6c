/*
 * Holds one product's listed price, percent rate, priority and discount flag.
 */
package unnamed;

class DiscountEntry {
    ProductRef2 productId;
    Amount price;
    Amount percent;
    int priority;
    boolean discounted;
    final ProductDiscounts owner;

    DiscountEntry(ProductDiscounts onwer) {
        owner = onwer;
    }
}
