/*
 * Turns a stored record into a Receipt by wrapping it in a DocumentReceipt together with the
 * repository.
 */
package unnamed;

/**
 * Builds the document a list window shows from its stored record. The prices and stock of a stored
 * document are its own; the product sources are not read for it.
 */
public class ReceiptBuilder {

    public static Receipt build(DataRecord record, DocumentRepository repository, ProductSource prices,
            ProductSource stock, DataRequest request) throws DiscountException {
        // build only narrows the return type to Receipt, so both entry points share the same
        // check.
        return buildModel(record, repository, prices, stock, request);
    }

    public static ReceiptModel buildModel(DataRecord record, DocumentRepository repository, ProductSource prices,
            ProductSource stock, DataRequest request) throws DiscountException {
        // A null record is reported as a DiscountException with a not-found message; this is the
        // only check made.
        if (record == null) {
            throw new DiscountException("Nie znaleziono dokumentu w bazie");
        }
        return new DocumentReceipt(record, repository);
    }
}
