/*
 * A sale line an editor changes through quantity, price and a changed flag; the invoice and
 * inventory getters are optional.
 */
package unnamed;

// One line of a sale as its editors change it.
public interface SaleLine {

    Amount getQuantity();

    void setQuantity(Amount quantity);

    void setPrice(Amount price);

    void setChanged(boolean changed);

    // the fields of an invoice line (a line of a sale document taken over by an invoice)
    default ItemView getItemView() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    default ProductRef2 getReceiptItemId() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    default String getCode() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    default ItemQuantity getUnitQuantity() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    default Amount getPrice() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    default int getOrdinal() {
        throw new UnsupportedOperationException("invoice lines only");
    }

    // the inventory line behind this line (only inventory documents have one)
    default DocumentLineEditor getItem() {
        throw new UnsupportedOperationException("inventory lines only");
    }
}
