/*
 * Lists the stored product prices a price list may use; only the retail price is offered.
 */
package pl.com.galnolix.pos72db;

/**
 * Which stored price of a product a price list uses.
 */
public enum PriceType {
    RetailPrice
}
