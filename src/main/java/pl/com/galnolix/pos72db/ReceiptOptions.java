package pl.com.galnolix.pos72db;

/**
 * Options of the caller handed to DbLibDocument.processReceipt and cancelReceipt with the
 * document; the document write itself reads nothing from them.
 */
public interface ReceiptOptions {
}
