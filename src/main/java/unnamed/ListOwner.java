/*
 * Lets a list action ask a row for the id stored in a named column.
 */
package unnamed;

/**
 * A document list whose rows can be asked for the id in one of their columns.
 */
public interface ListOwner {

    ProductRef2 getRefAt(int row, String column);
}
