/*
 * Seven product kinds. Declaration order is the stored code, so reordering or inserting constants
 * changes codes.
 */
package unnamed;

// Product kind of an item; ItemTypeCodes gives its stored ProductType code.
public enum ItemType {
    ARTICLE, PACKAGE, SERVICE, PREPAID, FUEL, VIGNETTE, GASTROSET
}
