/*
 * Returns the array from the inherited data source; exceptions go to CashDeskTask unhandled.
 */
package unnamed;

// The currencies of the database (CashDeskService.getCurrencies).
class CurrenciesTask extends CashDeskTask<Currency[]> {

    CurrenciesTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    Currency[] call() throws Exception {
        return data.getCurrencies();
    }
}
