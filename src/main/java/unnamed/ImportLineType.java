/*
 * The three kinds an import line can be given.
 */
package unnamed;

/**
 * Kind of an import line: none, code with quantity (INW), or code with quantity and price (PAR).
 */
public enum ImportLineType {
    None, BarcodeQuantity, BarcodeQuantityPrice
}
