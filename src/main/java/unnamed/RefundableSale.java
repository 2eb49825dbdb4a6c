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
        public ProductRef2 getInvoiceRef() throws RecordException {
            return record.hasValue("InvoiceId") ? record.getRef("InvoiceId") : null;
        }
    }

    public RefundableSale(DataRecord record) {
        super(record);
    }

    public Header getHeader() {
        return new Header(getRecord());
    }
}
