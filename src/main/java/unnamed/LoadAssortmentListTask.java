/*
 * Task whose call runs the owner's product-group list query and keeps the cursor in a field
 * instead of returning it; the result is always null.
 */
package unnamed;

// Reads the assortments (product groups).
class LoadAssortmentListTask extends MarketDbTask<Void> {
    RecordCursor cursor;

    LoadAssortmentListTask(MarketPremiumDbController owner, Callback callback) {
        super(owner, callback);
    }

    @Override
    Void call() throws ServiceException {
        cursor = owner.loadProductGroupList();
        return null;
    }
}
