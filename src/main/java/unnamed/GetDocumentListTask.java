package unnamed;

// Lists the documents of the given types in a period. Runs on its own thread and always signals the callback.
class GetDocumentListTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int[] types;
    private final DatePeriod from;
    private final DatePeriod to;
    private final boolean allDocs;
    private final Callback callback;
    private final RecordAction dateField;
    private final ProductRef2 cashRegister;
    private final Integer shiftNumber;
    private final ReceiptFilter filter;
    RecordCursor result;
    ServiceException error;

    GetDocumentListTask(MarketPremiumDbController owner, int[] types, DatePeriod from, DatePeriod to, boolean allDocs, Callback callback, RecordAction dateField, ProductRef2 cashRegister, Integer shiftNumber, ReceiptFilter filter) {
        this.owner = owner;
        this.types = types;
        this.from = from;
        this.to = to;
        this.allDocs = allDocs;
        this.callback = callback;
        this.dateField = dateField;
        this.cashRegister = cashRegister;
        this.shiftNumber = shiftNumber;
        this.filter = filter;
    }

    @Override
    public void run() {
        try {
            result = owner.loadItemsByDocTypes(types, from, to, allDocs, dateField, cashRegister, shiftNumber, filter);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
