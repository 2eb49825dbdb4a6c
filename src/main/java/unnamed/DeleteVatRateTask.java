/*
 * Task bound to one controller and one reference. call passes the reference to loadVatRateDocument
 * and returns null.
 */
package unnamed;

// Deletes (deactivates) a VAT rate.
class DeleteVatRateTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    DeleteVatRateTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.loadVatRateDocument(ref);
        return null;
    }
}
