/*
 * Makes one pass over the offline buffer: each pending transaction is sent and, on success,
 * removed. The type of an ExportException decides what comes next: RETRY saves the transaction
 * back until maxRetries is reached, FAIL moves it to the error folder and goes on, ABORT ends the
 * pass. Any other throwable is logged and ends the pass.
 */
package unnamed;

import java.util.List;
import java.util.logging.Level;

public class OfflineBufferThread extends WorkerThread{

    private final OfflineBuffer buffer;
    private final Logger logger;
    private final TransactionSender sender;
    /**
     * Number of attempts after which a RETRY failure sends the transaction to the error folder
     * instead of back to the buffer.
     */
    private final int maxRetries;



    public OfflineBufferThread(int threadId, int maxRetries, OfflineBuffer buffer, TransactionSender sender, Logger logger) {
        super(threadId);

        this.buffer = buffer;
        this.logger = logger;
        this.sender = sender;
        this.maxRetries = maxRetries;

        this.logger.log(Level.INFO, "Start w\u0105tku kontroli bufora");
    }


    @Override
    protected void run() {
        try {
            List<OfflineTransaction> transactions = buffer.getPending();
            if (transactions.size() > 0) {
                String sInfo = String.format("Do wys\u0142ania %d pakiet\u00f3w OFFLINE", transactions.size());
                logger.log(Level.INFO, sInfo);
            }

            for (OfflineTransaction tr: transactions) {
                try {
                    // The logged attempt number is getAttempts() + 1, so a fresh transaction with
                    // 0 attempts logs attempt 1.
                    String sInfo = String.format("  - wysy\u0142am %s (pr\u00f3ba %d)...", tr.getId(), tr.getAttempts() + 1);
                    logger.log(Level.INFO, sInfo);

                    sender.send(tr, true);
                    // Removal happens only after send returns without an exception.
                    buffer.remove(tr);
                  
                } catch (ExportException ex) {
                    switch (ex.getType()) {
                        case ueRetry:
                            logger.log(Level.INFO, "  - b\u0142\u0105d typu RETRY, spr\u00f3buj\u0119 wys\u0142a\u0107 ten pakiet nast\u0119pnym razem");

                            // With maxRetries 3, transactions at 0, 1 and 2 attempts are saved
                            // back with 1, 2 and 3; at 3 attempts the next RETRY moves the
                            // transaction to errors.
                            if (tr.getAttempts() < maxRetries) {
                                tr.incrementAttempts();
                                buffer.save(tr);
                            } else {
                                logger.log(Level.INFO, "  - osi\u0105gni\u0119to max. ilo\u015b\u0107 retransmisji, odrzucam pakiet do kosza");
                                tr.incrementAttempts();      
                                buffer.moveToErrors(tr);
                            }
                            break;
                        case ueFail:
                            logger.log(Level.INFO, "  - b\u0142\u0105d typu FAIL, odrzucam pakiet do kosza");
                            tr.incrementAttempts();                               
                            buffer.moveToErrors(tr);
                            //ignorujemy, zeby pakiety wysylane dalej
                            break;
                        case ueAbort:
                            logger.log(Level.INFO, "  - b\u0142\u0105d typu ABORT");
                            // Returning leaves this transaction and all later ones in the buffer
                            // for a later pass.
                            return;
                    }
                }
            }
        }catch(Throwable ex){
            // Catches failures from getPending and save, and send errors that are not
            // ExportException, so they are logged rather than propagated.
            logger.log(Level.SEVERE, "Powa\u017cny b\u0142\u0105d podczas eksportu pakiet\u00f3w", ex);
        }
    }


    @Override
    public synchronized void stop() {
        super.stop();
        logger.log(Level.INFO, "Zlecono koniec pracy w\u0105tku kontroli bufora");
    }

}
