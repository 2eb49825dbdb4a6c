/*
 * Like the print read, but it uses the controller's report loader, which is also given the task's
 * callback for the progress reports.
 */
package unnamed;

// Reads a whole document, reporting progress.
class GetDeliveryDocumentWithProgressTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    GetDeliveryDocumentWithProgressTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadDocumentForReport(ref, callback);
    }
}
