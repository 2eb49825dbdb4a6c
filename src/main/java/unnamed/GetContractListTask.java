package unnamed;

// Lists the cash registers. Runs on its own thread and always signals the callback.
class GetContractListTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    RecordCursor result;
    ServiceException error;

    GetContractListTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadCashRegisterList();
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
