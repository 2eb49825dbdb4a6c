/*
 * Runs one receipt-options write as a ReceiptDbTask. The constructor captures the kind, the remove
 * flag and the stamp lines, and call() passes all three unchanged to the proxy's
 * writeDocDescriptions, always returning null for Void.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.applyReceiptOptions.
class ApplyReceiptOptionsTask extends ReceiptDbTask<Void> {

    private final DataRequest kind;
    private final boolean removeStamp;
    private final String[] stamp;

    ApplyReceiptOptionsTask(ReceiptDbProxy proxy, DataRequest kind, boolean removeStamp, String[] stamp, Callback callback) {
        super(proxy, callback);
        this.kind = kind;
        this.removeStamp = removeStamp;
        this.stamp = stamp;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.writeDocDescriptions(kind, removeStamp, stamp);
        return null;
    }
}
