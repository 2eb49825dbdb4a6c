/*
 * Converts between item references and the six-field semicolon text of description type 16. create
 * builds the text once from a document id and an item number, then wraps it with that id and
 * number in an ItemPriceInfo. parse reads the first three fields back into an ItemIndex.
 * createReceiptIndex goes through create, while createExternalIndex builds a different text from
 * external ids.
 */
package unnamed;

// Reads and writes the reference of a line to a line of another receipt, kept as item description
// type 16: "posId;receiptId;itemId;documentNumber;documentDate;printerNumber".
public class ItemIndexFactory {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    // The receipt (pos and receipt id) and item number of a type-16 description.
    public static ItemIndex parse(Object text) {
        // Only the first three fields are read, so "12;345;7;A/150;;0" gives receipt (12, 345) and
        // item 7. Fewer than three fields, or non-numeric ones, make this throw.
        String[] parts = String.valueOf(text).split("[;]");
        ProductRef2 receiptRef = IdentifierFactories.create().createIntArrayIdentifier(
                Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        return new ItemIndex(receiptRef, Integer.valueOf(parts[2].trim()));
    }

    // The reference to item itemId of the document docRef (pos and receipt id, or a pcm72 document id), with its number,
    // date and printer (null: none, written as 0 because readers parse six numbers and texts).
    public static ItemPriceInfo create(final ProductRef2 docRef, final int itemId, String documentNumber, DatePeriod date,
            Integer printerNumber) {
        // a back-office (pcm72) document has a one-part id
        int[] ids = docRef instanceof IntIdentifier ? new int[] {((IntIdentifier) docRef).getValue()}
                : IdentifierFactories.create().getIntArrayValue(docRef);
        // A one-part id writes 0 as the second field, so id 42 and item 3 with no number, date or
        // printer give "42;0;3;;;0".
        final String info = ids[0] + ";" + (ids.length > 1 ? ids[1] : 0) + ";" + itemId + ";"
                + (documentNumber == null ? "" : documentNumber) + ";"
                + (date == null ? "" : date.format(DATE_PATTERN)) + ";"
                + (printerNumber == null ? "0" : printerNumber.toString());
        return new ItemPriceInfo() {
            @Override
            public ProductRef2 getProductRef() {
                return docRef;
            }

            @Override
            public int getPieceNumber() {
                return itemId;
            }

            // The text stored as description type 16.
            @Override
            public String getRelatedInfo() {
                return info;
            }
        };
    }

    // The receipt line an invoice line comes from: the receipt, the line's position and the receipt's
    // terminal, printer and fiscal number.
    public static ItemPriceInfo createReceiptIndex(ProductRef2 docRef, int position, String terminalCode, Integer printerNumber,
            Integer fiscalNumber) {
        // The document number becomes the terminal code and the fiscal number joined by a slash,
        // so "A" and 150 give "A/150"; the date field stays empty.
        return create(docRef, position, terminalCode + "/" + fiscalNumber, null, printerNumber);
    }

    // The line of an imported receipt an invoice line comes from, known by the external ids of the
    // receipt and of the line.
    public ItemPriceInfo createExternalIndex(Integer receiptId, Integer number, String terminalCode, Integer printerNumber,
            Integer fiscalNumber, final String externalReceiptId, final String externalLineId) {
        // receiptId is unboxed, so null throws NullPointerException, while a null number becomes
        // piece 0.
        final ProductRef2 ref = IdentifierFactories.create().createIntIdentifier(receiptId.intValue());
        final int piece = number == null ? 0 : number.intValue();
        return new ItemPriceInfo() {
            @Override
            public ProductRef2 getProductRef() {
                return ref;
            }

            @Override
            public int getPieceNumber() {
                return piece;
            }

            @Override
            public String getRelatedInfo() {
                // Returns only the two external ids joined by a semicolon, not the type-16 layout
                // that parse expects.
                return externalReceiptId + ";" + externalLineId;
            }
        };
    }
}
