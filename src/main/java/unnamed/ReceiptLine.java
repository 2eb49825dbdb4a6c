/*
 * Read access to one receipt line: reference, position, product, tax, quantity, prices, value,
 * external id, and flags for voided, deposit and package-return lines. Only getRef and getProduct
 * declare checked exceptions.
 */
package unnamed;

// One line of a receipt: its line type and the id it points to (a linked document for type 6).
public interface ReceiptLine {

    int getType();

    ProductRef2 getRef() throws ServiceException;

    // the line's position on its receipt; -1 when not known
    int getPosition();

    // ReceiptAccessException when the product cannot be read
    ProductInfo getProduct() throws ReceiptAccessException;

    TaxRate getTaxRate();

    ItemQuantity getQuantity();

    Amount getUnitPrice();

    Amount getBasePrice();

    Amount getFinalPrice();

    // the line's gross value
    Amount getValue();

    boolean isPriceLocked();

    boolean isVoided();

    boolean isDeposit();

    boolean isPackageReturn();

    String getExternalId();
}
