/*
 * Unlike ReadProductRecordTask, it takes a DatePeriod and calls readReceiptProductByIdAndTime on
 * the owner's storage. The constructor takes the callback before the period.
 */
package unnamed;

// Reads the record of one product as it was at the given time (ProductManager.getProductRecord).
class ReadProductWithOptionsTask extends ProductManagerTask<DataRecord> {
    private final ProductRef2 product;
    private final DatePeriod period;

    ReadProductWithOptionsTask(ProductManager owner, ProductRef2 product, Callback done, DatePeriod period) {
        super(owner, done);
        this.product = product;
        this.period = period;
    }

    @Override
    DataRecord call() throws Exception {
        return owner.storage.readReceiptProductByIdAndTime(product, period);
    }
}
