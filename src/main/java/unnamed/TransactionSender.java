/*
 * Sends one transaction and reports failure as a typed ExportException.
 */
package unnamed;

public interface TransactionSender {

    void send(OfflineTransaction tr, boolean saveOnError) throws ExportException;
}
