/*
 * call asks the owning controller to load the document for ref with its totals; a ServiceException
 * from the load propagates out of call.
 */
package unnamed;

// Reads a document with its totals.
class GetContractDocumentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    GetContractDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentWithTotals(ref);
    }
}
