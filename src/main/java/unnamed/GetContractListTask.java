/*
 * Takes no parameters: call returns the controller's cash register cursor as the task's result.
 */
package unnamed;

// Lists the cash registers.
class GetContractListTask extends MarketDbTask<RecordCursor> {

    GetContractListTask(MarketPremiumDbController owner, Callback callback) {
        super(owner, callback);
    }

    @Override
    RecordCursor call() throws ServiceException {
        return owner.loadCashRegisterList();
    }
}
