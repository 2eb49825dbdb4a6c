/*
 * A parameter carrier: the constructor stores the type, period bounds, date field, customer and
 * filter, and call hands all six to the controller's period loader in the same order, returning
 * its cursor.
 */
package unnamed;

// Lists the documents of a type in a period.
class GetDocumentListByPeriodTask extends MarketDbTask<RecordCursor> {
    private final int type;
    private final DatePeriod from;
    private final DatePeriod to;
    private final RecordAction dateField;
    private final ProductRef2 customer;
    private final ReceiptFilter filter;

    /**
     * The callback comes fifth here, between the period and the date field, whereas most tasks
     * take it last.
     */
    GetDocumentListByPeriodTask(MarketPremiumDbController owner, int type, DatePeriod from, DatePeriod to, Callback callback, RecordAction dateField, ProductRef2 customer, ReceiptFilter filter) {
        super(owner, callback);
        this.type = type;
        this.from = from;
        this.to = to;
        this.dateField = dateField;
        this.customer = customer;
        this.filter = filter;
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadReceiptsForPeriod(type, from, to, dateField, customer, filter);
    }
}
