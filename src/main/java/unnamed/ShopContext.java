/*
 * A single getter, so an implementation only has to hand out its ReceiptProcessor.
 */
package unnamed;

// The shop an invoice editor works for: where its receipts and invoices are read and stored.
public interface ShopContext {

    ReceiptProcessor getReceiptProcessor();
}
