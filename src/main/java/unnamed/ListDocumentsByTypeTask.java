/*
 * Picks one DataAccess2 read by the requested document kind and wraps the resulting cursor in a
 * ResultList. Every read gets the date range and the group. The remaining filter arguments are
 * always passed as null here. A kind not covered by the switch throws a DatabaseException instead
 * of returning a list.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listReceipts, listReceiptDeliveries, listInvoices, listRefunds and listRefundInvoices (one DataAccess2 list by document kind).
class ListDocumentsByTypeTask extends ReceiptDbTask<ResultList> {

    private final DataRequest kind;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;
    private final ProductRef2 group;

    ListDocumentsByTypeTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod dateFrom, DatePeriod dateTo, Callback callback, ProductRef2 group) {
        super(proxy, callback);
        this.kind = kind;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.group = group;
    }

    @Override
    ResultList call() throws Exception {
        DataAccess2 dataAccess = proxy.dataAccess;
        RecordCursor cursor;
        switch (kind) {
        case RECEIPT:
            // Receipts use the non-cancelled read, which alone takes a sixth argument, also null.
            cursor = dataAccess.readNonCancelReceipts(dateFrom, dateTo, null, null, group, null);
            break;
        case RECEIPT_DELIVERY:
            cursor = dataAccess.readExternalReleases(dateFrom, dateTo, null, null, group);
            break;
        case PAY_IN:
            cursor = dataAccess.readPayInPayoutList(dateFrom, dateTo, null, null, group);
            break;
        case RECEIPT_REFUND:
            cursor = dataAccess.getRefundReceipts(dateFrom, dateTo, null, null, group);
            break;
        case RECEIPT_REFUND_INVOICE:
            cursor = dataAccess.getRefundInvoices(dateFrom, dateTo, null, null, group);
            break;
        default:
            // A kind missing from the cases ends here, with its name in the message.
            throw new DatabaseException("Nieobs\u0142ugiwany rodzaj dokumentu: " + kind);
        }
        return new ResultList(cursor);
    }
}
