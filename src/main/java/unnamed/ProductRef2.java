/*
 * The common contract of row identifiers: each one reports whether it is empty, copies itself,
 * compares with another identifier of its own class and gives its value as text. getId and getRef
 * both default to the identifier itself, so an identifier can stand in for its own key.
 */
package unnamed;

/**
 * Identifier of a database row (product, document, operator ...). Implemented by IntIdentifier,
 * IntArrayIdentifier, StringIdentifier and the empty identifier of RecordUtils; built and converted
 * by an IdentifierFactory.
 */
public interface ProductRef2 {

    // True only for the empty identifier.
    boolean isNull();

    // Alias of isNull() kept for its many callers.
    default boolean isEmpty() {
        return isNull();
    }

    ProductRef2 copy();

    // Only identifiers of the same class can be compared; another class throws RecordException.
    int compareTo(ProductRef2 other) throws RecordException;

    // The value as text, without the type name.
    String asString();

    // The id itself, where a caller reads the id of a key (x.getKey().getRef()).
    default ProductRef2 getId() {
        // Goes through getRef, so an implementation that overrides getRef changes getId as well.
        return getRef();
    }

    default ProductRef2 getRef() {
        return this;
    }
}
