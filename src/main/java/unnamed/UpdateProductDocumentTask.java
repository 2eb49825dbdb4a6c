/*
 * A controller task that reissues a document and returns the record the controller gives for it.
 * Only the reissue mode and the export list come from the caller; the other two flags are always
 * false and the number is always 0.
 */
package unnamed;

// Reissues a pending document (a copy or in place).
class UpdateProductDocumentTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;
    private final ProductRef2 objectId;
    private final ProductRef2 warehouseId;
    private final RecordList export;
    /**
     * Passed unchanged as the last argument of reissueDocument; the controller interprets its
     * value.
     */
    private final int reissueMode;

    UpdateProductDocumentTask(MarketPremiumDbController owner, ProductRef2 ref, ProductRef2 objectId, ProductRef2 warehouseId, Callback callback, RecordList export, int reissueMode) {
        super(owner, callback);
        this.ref = ref;
        this.objectId = objectId;
        this.warehouseId = warehouseId;
        this.export = export;
        this.reissueMode = reissueMode;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.reissueDocument(ref, objectId, warehouseId, false, false, 0, export, reissueMode);
    }
}
