/*
 * Three-valued rather than a boolean, so the non-stock case can also carry the numbering choice.
 */
package unnamed;

// Whether a document changes stock, and whether it is numbered when it does not.
public enum StockChangeMode {
    YES, NO, NO_WITHOUT_NUMBERING
}
