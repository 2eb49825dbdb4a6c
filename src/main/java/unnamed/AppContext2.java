package unnamed;

/**
 * Static locator of application services.
 */
public final class AppContext2 {

    private AppContext2() {
    }

    public static Logger getLogger() {
        return AppContext.getLogger();
    }

    public static RefundableSale toRefundableSale(DataRecord saleRecord) {
        return new RefundableSale(saleRecord);
    }

    public static PayInDocument toPayInDocument(DataRecord payInRecord) throws ReceiptFormatException {
        return PayInDocument.fromRecord(payInRecord);
    }

    // invoice: the InvoiceDocument of the returned sale, or null
    public static ReturnDocumentHandle toReturnDocument(ProductRef2 ref, DataMap document, RefundableSale sale, Object invoice) {
        return new ReturnDocumentHandle(ref, document, sale, invoice);
    }
}
