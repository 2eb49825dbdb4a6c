/*
 * Stores the type array, period bounds, all-documents flag, date field, cash register, shift
 * number and filter, and call forwards all eight to the controller's type loader in that order.
 */
package unnamed;

// Lists the documents of the given types in a period.
class GetDocumentListTask extends MarketDbTask<RecordCursor> {
    private final int[] types;
    private final DatePeriod from;
    private final DatePeriod to;
    private final boolean allDocs;
    private final RecordAction dateField;
    private final ProductRef2 cashRegister;
    /**
     * An Integer, so it may be null; it is passed on unchanged.
     */
    private final Integer shiftNumber;
    private final ReceiptFilter filter;

    /**
     * The callback sits sixth, after allDocs, and is not handed to the loader.
     */
    GetDocumentListTask(MarketPremiumDbController owner, int[] types, DatePeriod from, DatePeriod to, boolean allDocs, Callback callback, RecordAction dateField, ProductRef2 cashRegister, Integer shiftNumber, ReceiptFilter filter) {
        super(owner, callback);
        this.types = types;
        this.from = from;
        this.to = to;
        this.allDocs = allDocs;
        this.dateField = dateField;
        this.cashRegister = cashRegister;
        this.shiftNumber = shiftNumber;
        this.filter = filter;
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadItemsByDocTypes(types, from, to, allDocs, dateField, cashRegister, shiftNumber, filter);
    }
}
