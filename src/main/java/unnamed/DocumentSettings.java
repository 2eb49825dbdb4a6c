/*
 * An immutable pair of a counter reference and its type, both fixed in the constructor and read as
 * public fields.
 */
package unnamed;

// The numbering counter that documents of one kind use: its id and its type.
public class DocumentSettings {

    public final ProductRef2 counterId;
    public final int counterType;

    public DocumentSettings(ProductRef2 counterId, int counterType) {
        this.counterId = counterId;
        this.counterType = counterType;
    }
}
