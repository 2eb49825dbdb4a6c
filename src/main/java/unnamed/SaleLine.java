package unnamed;

// One line of a sale as its editors change it.
public interface SaleLine {

    Amount getQuantity();

    void setQuantity(Amount quantity);

    void setPrice(Amount price);

    void setChanged(boolean changed);

    // the inventory line behind this line (only inventory documents have one)
    default DocumentLineEditor getItem() {
        throw new UnsupportedOperationException("inventory lines only");
    }
}
