/*
 * A task run for the market database controller that writes a number as the counter of a document
 * type key for a period. It returns nothing; a failure comes out as a ServiceException.
 */
package unnamed;

// Sets the document counter of a type for a year.
class UpdateDocumentCounterTask extends MarketDbTask<Void> {
    private final int key;
    private final DatePeriod period;
    private final int number;

    UpdateDocumentCounterTask(MarketPremiumDbController owner, int key, DatePeriod period, int number, Callback callback) {
        super(owner, callback);
        this.key = key;
        this.period = period;
        this.number = number;
    }

    @Override
    Void call() throws ServiceException {
        owner.writeDocumentCounter(key, period, number);
        return null;
    }
}
