package unnamed;

// Reads and writes the reference of a line to a line of another receipt, kept as item description
// type 16: "posId;receiptId;itemId;documentNumber;documentDate;printerNumber".
public class ItemIndexFactory {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    // The receipt (pos and receipt id) and item number of a type-16 description.
    public static ItemIndex parse(Object text) {
        String[] parts = String.valueOf(text).split("[;]");
        ProductRef2 receiptRef = IdentifierFactories.create().createIntArrayIdentifier(
                Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        return new ItemIndex(receiptRef, Integer.valueOf(parts[2].trim()));
    }

    // The reference to item itemId of the document docRef (pos and receipt id), with its number,
    // date and printer (null: none, written as 0 because readers parse six numbers and texts).
    public static ItemPriceInfo create(final ProductRef2 docRef, final int itemId, String documentNumber, DatePeriod date,
            Integer printerNumber) {
        int[] ids = IdentifierFactories.create().getIntArrayValue(docRef);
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
}
