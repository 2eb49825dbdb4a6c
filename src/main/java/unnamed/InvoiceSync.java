package unnamed;

import java.util.ArrayList;
import java.util.List;

// The sync call through which an invoice editor stores its documents (VatInvoiceDocument.syncRunnable).
public interface InvoiceSync {

    /**
     * Stores a VAT invoice in one go: the stock issue (cashDocument) with its lines, the invoice, the order
     * record it was made of (null: none), a new pay-in (payIn, null: none) or the id of a pay-in stored before
     * (payInId), the document it was taken over from (sourceId) and the order's inventories. The result holds
     * the invoice's DocId and DocNumber, ResultWZ (the stock issue), ResultPayIn when a pay-in was stored and,
     * for a package rotation, obrotOpakDocId, OONumber, OOTotalBrutto and OOTotalToPay.
     */
    DataRecord saveInvoice(DataMap cashDocument, ArrayList<?> lineItems, DataMap invoiceDocument, DataRecord order,
            DataRecord payIn, ProductRef2 payInId, ProductRef2 sourceId, List<?> inventories) throws SyncException;

    // ties an invoice issued by an external system to the order document
    void registerExternalInvoice(ProductRef2 orderDocId, String externalInvoiceId) throws SyncException;

    // a text of a kind (49: the external order number) on a stored document (owner, id)
    void saveDocumentText(Integer owner, Integer documentId, Integer kind, String text) throws SyncException;
}
