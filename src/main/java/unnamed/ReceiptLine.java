package unnamed;

// One line of a receipt: its line type and the id it points to (a linked document for type 6).
public interface ReceiptLine {

    int getType();

    ProductRef2 getRef();
}
