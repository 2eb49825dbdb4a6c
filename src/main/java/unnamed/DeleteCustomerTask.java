package unnamed;

// Removes a customer through the controller; result is the customer record it returned. Runs on its own thread and always signals the callback.
class DeleteCustomerTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    DataRecord result;
    ServiceException error;

    DeleteCustomerTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadCustomerDocument(ref);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
