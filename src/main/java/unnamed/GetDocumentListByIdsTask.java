/*
 * Holds the id array as given, without copying, and passes it to the controller's id loader in
 * call.
 */
package unnamed;

// Lists the pending documents with the given ids.
class GetDocumentListByIdsTask extends MarketDbTask<RecordCursor> {
    private final int[] ids;

    GetDocumentListByIdsTask(MarketPremiumDbController owner, Callback callback, int[] ids) {
        super(owner, callback);
        this.ids = ids;
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadItemsByIds(ids);
    }
}
