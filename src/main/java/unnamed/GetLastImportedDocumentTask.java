/*
 * call hands the type given at construction to the controller's report loader and returns the
 * cursor it produces.
 */
package unnamed;

// Lists the pending documents of a type.
class GetLastImportedDocumentTask extends MarketDbTask<RecordCursor> {
    private final int type;

    GetLastImportedDocumentTask(MarketPremiumDbController owner, int type, Callback callback) {
        super(owner, callback);
        this.type = type;
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadReportByType(type);
    }
}
