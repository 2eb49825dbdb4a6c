/*
 * Passes the DataRequest kind to readDocDescriptions and returns that record; the kind is fixed
 * when the task is built.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readDocumentByType.
class ReadDocumentByTypeTask extends ReceiptDbTask<DataRecord> {

    private final DataRequest kind;

    ReadDocumentByTypeTask(ReceiptDbProxy proxy, DataRequest kind, Callback callback) {
        super(proxy, callback);
        this.kind = kind;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readDocDescriptions(kind);
    }
}
