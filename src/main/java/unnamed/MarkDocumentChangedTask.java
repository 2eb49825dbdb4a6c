/*
 * A MarketDbTask whose call closes the document's session through the owner controller and yields
 * no result; failures reach error through the base run.
 */
package unnamed;

// Marks a document as changed (pending status 2).
class MarkDocumentChangedTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    MarkDocumentChangedTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.closeDocumentSession(ref);
        return null;
    }
}
