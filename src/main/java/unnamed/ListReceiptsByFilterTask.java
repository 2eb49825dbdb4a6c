/*
 * Reads receipts matching both a description and a total through DataAccess2, and returns them as
 * a ResultList.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listReceiptsByFilter.
class ListReceiptsByFilterTask extends ReceiptDbTask<ResultList> {

    private final String description;
    private final Amount total;

    ListReceiptsByFilterTask(ReceiptDbProxy proxy, String description, Amount total, Callback callback) {
        super(proxy, callback);
        this.description = description;
        this.total = total;
    }

    @Override
    ResultList call() throws Exception {
        return new ResultList(proxy.dataAccess.readReceiptsByDescriptionAndTotal(description, total));
    }
}
