/*
 * Keeps the shift, local flag and status to skip, and call passes them to the controller's id
 * search, returning the array it gives.
 */
package unnamed;

// The ids of the documents linked to a shift.
class GetImportedDocumentsTask extends MarketDbTask<ProductRef2[]> {
    private final ProductRef2 shiftId;
    private final boolean local;
    /**
     * Forwarded as is; the task does no filtering itself.
     */
    private final int statusToIgnore;

    GetImportedDocumentsTask(MarketPremiumDbController owner, ProductRef2 shiftId, boolean local, int statusToIgnore, Callback callback) {
        super(owner, callback);
        this.shiftId = shiftId;
        this.local = local;
        this.statusToIgnore = statusToIgnore;
    }

    @Override
    ProductRef2[] call() throws ServiceException {
        return owner.findDocumentIds(shiftId, local, statusToIgnore);
    }
}
