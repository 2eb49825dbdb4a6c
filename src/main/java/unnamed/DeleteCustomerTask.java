/*
 * Holds the customer reference given at construction. call passes it to loadCustomerDocument and
 * returns that record unchanged as the task result.
 */
package unnamed;

// Removes a customer through the controller; result is the customer record it returned.
class DeleteCustomerTask extends MarketDbTask<DataRecord> {
    private final ProductRef2 ref;

    DeleteCustomerTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        super(owner, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.loadCustomerDocument(ref);
    }
}
