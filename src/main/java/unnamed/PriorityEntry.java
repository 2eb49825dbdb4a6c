/*
 * Pairs a product reference with an Integer priority for a SaleContext owner, which is fixed at
 * construction; both values are read back through getters.
 */
package unnamed;

class PriorityEntry {
    ProductRef2 productId;
    Integer priority;
    final SaleContext owner;

    public PriorityEntry(SaleContext onw, ProductRef2 pid,
                         Integer prio) {
        owner = onw;
        productId = null;
        priority = null;
        productId = pid;
        priority = prio;
    }

    public ProductRef2 getProductId() {
        return productId;
    }

    public Integer getPriority() {
        return priority;
    }
}
