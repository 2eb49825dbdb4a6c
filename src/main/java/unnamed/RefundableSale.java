/*
 * Wraps a stored sale record so that a refund can read it. getHeader, and getBuyerData which
 * returns the same kind of view, give the buyer and invoice fields, and getItem gives one DocItems
 * row as a Line. Views are built anew on every call and read the record directly instead of
 * copying it. Each item call reads DocItems again, and a missing list surfaces as
 * ReceiptAccessException.
 */
package unnamed;

// A stored sale that can be returned: its receipt record, the header data read from it and the result of saving the return.
public class RefundableSale extends PrintableDocumentHandle {

    // Header data of the sale.
    public static class Header {

        private final DataRecord record;

        Header(DataRecord record) {
            this.record = record;
        }

        // The invoice issued for the sale, or null when there is none.
        public ProductRef2 getInvoiceRef() throws RecordException, ReceiptAccessException {
            return record.hasValue("InvoiceId") ? record.getRef("InvoiceId") : null;
        }

        // The sale names its buyer's tax id (NIP).
        public boolean hasTaxId() {
            // A NIP made only of blanks counts as no tax id.
            return record.hasValue("CustomerNip") && record.getString("CustomerNip").trim().length() > 0;
        }

        public String getCustomerId() {
            return idText("CustomerId");
        }

        public String getPayerId() {
            return idText("TaxPayerId");
        }

        // The id as text, "" when the sale has none.
        private String idText(String field) {
            // An absent field and a present but null reference both count as none; otherwise the
            // text is the reference's integer value, so 42 becomes "42".
            if (!record.hasValue(field) || record.getRef(field).isNull()) {
                return "";
            }
            return String.valueOf(IdentifierFactories.create().getIntValue(record.getRef(field)));
        }
    }

    // One line of the sale (a DocItems row).
    public static class Line {

        /**
         * The sale record is kept beside the row because getSourceInfo falls back to the sale's
         * DocId and DocNumber.
         */
        private final DataRecord sale;
        private final DataRecord item;
        /**
         * Position of the row in DocItems, fixed when getItem built this view.
         */
        private final int index;

        Line(DataRecord sale, DataRecord item, int index) {
            this.sale = sale;
            this.item = item;
            this.index = index;
        }

        public ProductRef2 getProduct() {
            return item.getRef("ProductId");
        }

        public Amount getPrice() {
            return AmountFactory.of(item.getDecimal("Price"));
        }

        // The line's OriginalPrice; null when it gives none (the refund then takes the invoice line's whole value).
        public Amount getOriginalPrice() {
            return item.hasValue("OriginalPrice") ? AmountFactory.of(item.getDecimal("OriginalPrice")) : null;
        }

        public Amount getAmount() {
            return AmountFactory.of(item.getDecimal("Quantity"));
        }

        // The receipt line the item comes from (SourceDocId, SourcePosition), else the sale's own line.
        public ItemPriceInfo getSourceInfo() {
            if (item.hasValue("SourceDocId")) {
                // A row taken over from another document points at that document and position,
                // with no document number attached.
                return ItemIndexFactory.create(item.getRef("SourceDocId"), item.getInteger("SourcePosition").intValue(), null, null, null);
            }
            // Otherwise the row belongs to this sale: ReceiptItemId when stored, else the DocItems
            // position, so the third row without ReceiptItemId gets 2. DocNumber is passed only
            // when present.
            int itemId = item.hasValue("ReceiptItemId") ? item.getInteger("ReceiptItemId").intValue() : index;
            return ItemIndexFactory.create(sale.getRef("DocId"), itemId,
                    sale.hasValue("DocNumber") ? sale.getString("DocNumber") : null, null, null);
        }

        // The customer's own order number given on the line, "" when none.
        public String getCustomerNrNumber() throws ReceiptException {
            return item.hasValue("CustomerNrNumber") ? item.getString("CustomerNrNumber") : "";
        }
    }

    public RefundableSale(DataRecord record) {
        super(record);
    }

    public Header getHeader() {
        return new Header(getRecord());
    }

    public Header getBuyerData() {
        return getHeader();
    }

    public DataRecord getSaleInfo() {
        return getRecord();
    }

    public int getItemCount() throws ReceiptAccessException {
        return items().size();
    }

    public Line getItem(int index) throws ReceiptAccessException {
        // A new view per call; the cast expects DocItems rows to be DataRecords.
        return new Line(getRecord(), (DataRecord) items().get(index), index);
    }

    private RecordList items() throws ReceiptAccessException {
        try {
            // A RecordException from reading DocItems becomes ReceiptAccessException, so count and
            // item calls fail alike.
            return getRecord().getList("DocItems");
        } catch (RecordException e) {
            throw new ReceiptAccessException("Brak pozycji dokumentu sprzedaży");
        }
    }
}
