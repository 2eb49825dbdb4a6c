package unnamed;

// Single-use worker of ReceiptDbProxy.listReceipts, listReceiptDeliveries, listInvoices, listRefunds and listRefundInvoices (one DataAccess2 list by document kind); it runs on its own thread and always signals the callback.
class ListDocumentsByTypeTask implements Runnable {

    ResultList result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRequest kind;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;
    private final ProductRef2 group;

    ListDocumentsByTypeTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod dateFrom, DatePeriod dateTo, Callback callback, ProductRef2 group) {
        this.proxy = proxy;
        this.callback = callback;
        this.kind = kind;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.group = group;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            RecordCursor cursor;
            switch (kind) {
            case RECEIPT:
                cursor = dataAccess.readDocsByDateType(dateFrom, dateTo, null, null, group);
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
                throw new DatabaseException("Nieobs\u0142ugiwany rodzaj dokumentu: " + kind);
            }
            result = new ResultList(cursor);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
