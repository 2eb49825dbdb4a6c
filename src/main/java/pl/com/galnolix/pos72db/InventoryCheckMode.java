/*
 * Declares three stock-check modes; their declared order fixes their ordinal values.
 */
package pl.com.galnolix.pos72db;

// How lines taken over from a stored document are checked against the stock.
public enum InventoryCheckMode {
    noCheck, decreaseQuantityItem, onlyAvailableItems
}
