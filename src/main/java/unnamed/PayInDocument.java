/*
 * Wraps a record as a printable document. fromRecord accepts only records carrying ReceiptId and
 * throws a format exception otherwise, while the public constructor wraps any record unchecked.
 */
package unnamed;

// A pay-in (cash deposit) document saved together with another document, or read back from the database.
public class PayInDocument extends PrintableDocumentHandle {

    public PayInDocument(DataRecord record) {
        super(record);
    }

    // The pay-in read from a stored record; a record without its document id is no pay-in.
    static PayInDocument fromRecord(DataRecord record) throws ReceiptFormatException {
        if (!record.hasValue("ReceiptId"))
            throw new ReceiptFormatException("Brak dokumentu wp\u0142aty");
        return new PayInDocument(record);
    }
}
