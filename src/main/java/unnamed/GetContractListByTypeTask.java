/*
 * Keeps the cash register and day given at construction and passes both to the controller's shift
 * loader in call, returning the cursor it gives.
 */
package unnamed;

// Lists the shifts of a cash register on a day.
class GetContractListByTypeTask extends MarketDbTask<RecordCursor> {
    private final ProductRef2 cashRegister;
    private final DatePeriod date;

    GetContractListByTypeTask(MarketPremiumDbController owner, ProductRef2 cashRegister, DatePeriod date, Callback callback) {
        super(owner, callback);
        this.cashRegister = cashRegister;
        this.date = date;
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadCashRegisterShifts(cashRegister, date);
    }
}
