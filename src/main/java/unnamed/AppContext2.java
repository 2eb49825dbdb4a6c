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

    public static RefundableSale toRefundableSale(DataRecord saleRecord) throws ReceiptAccessException {
        if (saleRecord == null)
            throw new ReceiptAccessException("Brak dokumentu sprzeda\u017cy");
        return new RefundableSale(saleRecord);
    }

    public static PayInDocument toPayInDocument(DataRecord payInRecord)
            throws ReceiptFormatException, ReceiptAccessException, SaleLoadException {
        if (payInRecord == null)
            throw new ReceiptAccessException("Brak dokumentu wp\u0142aty");
        return PayInDocument.fromRecord(payInRecord);
    }

    // A receipt read from the database; no record: ReceiptAccessException, a record without ReceiptId: SaleLoadException.
    public static Receipt toReceipt(DataRecord receiptRecord) throws ReceiptAccessException, SaleLoadException {
        if (receiptRecord == null)
            throw new ReceiptAccessException("Brak paragonu");
        if (!receiptRecord.hasValue("ReceiptId"))
            throw new SaleLoadException("Paragon bez identyfikatora");
        return new StoredReceipt(receiptRecord);
    }

    // The document sub-kind stored under that ExtType code, or null when there is none.
    public static DocumentKind fromCode(int code) {
        for (DocumentKind kind : DocumentKind.values()) {
            if (kind.getCode() == code) {
                return kind;
            }
        }
        return null;
    }

    // The payment form of a PaymentForm row; null for no row (a code that matched nothing).
    public static PaymentForm toPaymentForm(DataRecord paymentFormRow) {
        return paymentFormRow == null ? null : new PaymentFormRecord(paymentFormRow);
    }

    // invoice: the InvoiceDocument of the returned sale, or null
    public static ReturnDocumentHandle toReturnDocument(ProductRef2 ref, DataMap document, RefundableSale sale, Object invoice) {
        return new ReturnDocumentHandle(ref, document, sale, invoice);
    }
}
