/*
 * Holds int constants for the Tag kinds of document lines; the class cannot be instantiated.
 */
package unnamed;

/** Item kinds of a document line, as stored in its Tag. */
public final class ItemTypes {

    /** A line coupled to the line before it (its lot follows the main item's lot). */
    public static final int COUPLED = 1;

    private ItemTypes() {
    }
}
