/*
 * Reads the one document matching the request for the given cashier and wraps it in a DataResult
 * for the task's callback.
 */
package unnamed;

// One document of the requested kind (CashDeskService.getRequested).
class RequestTask extends CashDeskTask<DataResult> {

    private final ProductRef2 cashier;
    private final DataRequest request;

    RequestTask(CashDeskService service, Callback latch, ProductRef2 cashier, DataRequest request) {
        super(service, latch);
        this.cashier = cashier;
        this.request = request;
    }

    @Override
    DataResult call() throws Exception {
        return new DataResult(data.readDocument(request, cashier));
    }
}
