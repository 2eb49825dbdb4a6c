/*
 * Pairs one item id with the ItemMappingReceipt that built it; mwItemId ends up holding the itemId
 * argument.
 */
package unnamed;

class ItemMapping {

    public ItemMapping(ItemMappingReceipt outer, ProductRef2 itemId) {
        this.receipt = outer;
        this.mwItemId = null;
        this.mwItemId = itemId;
    }

    ProductRef2 mwItemId;
    final ItemMappingReceipt receipt;
}
