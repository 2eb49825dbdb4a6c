/*
 * Task whose call returns the VAT rate view record the owner reads for ref; exceptions propagate
 * from call.
 */
package unnamed;

// Reads a VAT rate.
class LoadVatRateTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    LoadVatRateTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadVatRateView(ref);
    }
}
