/*
 * Task bound to one controller and one reference. call passes the reference to loadUnitDocument
 * and returns null.
 */
package unnamed;

// Deletes (deactivates) a unit of measure.
class DeleteUnitTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;

    DeleteUnitTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws ServiceException {
        owner.loadUnitDocument(ref);
        return null;
    }
}
