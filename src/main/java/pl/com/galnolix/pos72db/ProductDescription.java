/*
 * Adds setters to ProductDescriptionRecord so that a description row can be built field by field
 * before it is saved.
 */
package pl.com.galnolix.pos72db;

/** A ProductDescription row written field by field (kind, position and text of a product's description). */
public class ProductDescription extends ProductDescriptionRecord {

    public void setValue(String value) {
        set("Description", value);
    }

    /**
     * Writes Ordinal, the position that getIndex reads back.
     */
    public void setIndex(int value) {
        set("Ordinal", Integer.valueOf(value));
    }

    /**
     * Writes DescType, the kind that getType reads back.
     */
    public void setDescType(int value) {
        set("DescType", Integer.valueOf(value));
    }
}
