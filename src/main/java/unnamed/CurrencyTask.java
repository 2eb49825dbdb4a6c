/*
 * Keeps the currency id from construction and returns the row that data.readCurrency gives for it;
 * failures go to CashDeskTask.
 */
package unnamed;

// One currency row (CashDeskService.getCurrency).
class CurrencyTask extends CashDeskTask<DataRecord> {

    private final ProductRef2 currency;

    CurrencyTask(CashDeskService service, ProductRef2 currency, Callback latch) {
        super(service, latch);
        this.currency = currency;
    }

    @Override
    DataRecord call() throws Exception {
        return data.readCurrency(currency);
    }
}
