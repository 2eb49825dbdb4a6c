/*
 * One class serves both reads; the flag given at construction is the only thing passed to
 * readShopInfo.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readStoreInfo (cached) and readCompanyInfo (from the database).
class ReadCompanyInfoTask extends ReceiptDbTask<DataRecord> {

    private final boolean fromDb;

    ReadCompanyInfoTask(ReceiptDbProxy proxy, Callback callback, boolean fromDb) {
        super(proxy, callback);
        this.fromDb = fromDb;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readShopInfo(fromDb);
    }
}
