package unnamed;

// Lists the shifts of a cash register on a day. Runs on its own thread and always signals the callback.
class GetContractListByTypeTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 cashRegister;
    private final DatePeriod date;
    private final Callback callback;
    RecordCursor result;
    ServiceException error;

    GetContractListByTypeTask(MarketPremiumDbController owner, ProductRef2 cashRegister, DatePeriod date, Callback callback) {
        this.owner = owner;
        this.cashRegister = cashRegister;
        this.date = date;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadCashRegisterShifts(cashRegister, date);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
