/*
 * Passes the number text given at construction to the controller's lookup in call and returns the
 * record it finds.
 */
package unnamed;

// Finds a document by its number.
class GetDocumentByNumberTask extends MarketDbTask<DataRecord> {
    private final String number;

    GetDocumentByNumberTask(MarketPremiumDbController owner, String number, Callback callback) {
        super(owner, callback);
        this.number = number;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentByNumber(number);
    }
}
