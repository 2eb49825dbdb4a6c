package unnamed;

// Gives documents their numbers.
public interface DocumentNumbering {

    // the next free number of a document of that type
    String nextNumber(int documentType) throws DiscountException;
}
