/*
 * Keeps the document type key and the period; call reads the counter through the controller.
 */
package unnamed;

// Reads the document counter of a type for a year. Runs on its own thread and always signals the callback.
class GetDocumentCounterTask extends MarketDbTask<Integer> {
    private final int key;
    private final DatePeriod period;

    GetDocumentCounterTask(MarketPremiumDbController owner, int key, DatePeriod period, Callback callback) {
        super(owner, callback);
        this.key = key;
        this.period = period;
    }

    @Override
    Integer call() throws ServiceException {
        // The int result is boxed with Integer.valueOf to fit the task's Integer result type.
        return Integer.valueOf(owner.readDocumentCounter(key, period));
    }
}
