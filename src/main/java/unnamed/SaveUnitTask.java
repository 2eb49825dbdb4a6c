/*
 * Market database task that saves a unit of measure record through the owner and returns the
 * UnitNameId reference of the saved record.
 */
package unnamed;

// Saves a unit of measure; result is its id.
class SaveUnitTask extends MarketDbTask<ProductRef2> {
    private final DataRecord record;

    SaveUnitTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    ProductRef2 call() throws ServiceException {
        return owner.saveUnitDocument(record).getRef("UnitNameId");
    }
}
