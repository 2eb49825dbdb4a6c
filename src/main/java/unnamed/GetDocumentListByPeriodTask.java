package unnamed;

// Lists the documents of a type in a period. Runs on its own thread and always signals the callback.
class GetDocumentListByPeriodTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int type;
    private final DatePeriod from;
    private final DatePeriod to;
    private final Callback callback;
    private final RecordAction dateField;
    private final ProductRef2 customer;
    private final ReceiptFilter filter;
    RecordCursor result;
    ServiceException error;

    GetDocumentListByPeriodTask(MarketPremiumDbController owner, int type, DatePeriod from, DatePeriod to, Callback callback, RecordAction dateField, ProductRef2 customer, ReceiptFilter filter) {
        this.owner = owner;
        this.type = type;
        this.from = from;
        this.to = to;
        this.callback = callback;
        this.dateField = dateField;
        this.customer = customer;
        this.filter = filter;
    }

    @Override
    public void run() {
        try {
            result = owner.loadReceiptsForPeriod(type, from, to, dateField, customer, filter);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
