/*
 * Task bound to one controller and one reference. call passes the reference to
 * loadCategoryDocument and returns null, dropping any result.
 */
package unnamed;

// Deletes (deactivates) a category (MiniMarketDatabase.deleteCategory).
class DeleteCategoryTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    DeleteCategoryTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.loadCategoryDocument(ref);
        return null;
    }
}
