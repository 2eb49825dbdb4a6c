/*
 * call asks the controller for the number text of the document type key and returns that string as
 * the result.
 */
package unnamed;

// Reads the number format of a document type.
class GetDocumentCounterNameTask extends MarketDbTask<String> {
    private final int key;

    GetDocumentCounterNameTask(MarketPremiumDbController owner, int key, Callback callback) {
        super(owner, callback);
        this.key = key;
    }

    @Override
    String call() throws ServiceException {
        return owner.getDocNumberText(key);
    }
}
