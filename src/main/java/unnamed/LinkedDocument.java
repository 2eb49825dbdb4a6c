/*
 * Immutable value describing one document link: the id, a numeric link kind and the document
 * number, all set in the constructor.
 */
package unnamed;

// A document linked to the edited one: its id, the kind of link and its number.
public class LinkedDocument {

    private final ProductRef2 id;
    private final int kind;
    private final String number;

    public LinkedDocument(ProductRef2 id, int kind, String number) {
        this.id = id;
        this.kind = kind;
        this.number = number;
    }

    public ProductRef2 getId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

    public String getNumber() {
        return number;
    }
}
