/*
 * Taken by ReceiptProcessor.listDocuments and listDocumentsSimple to narrow the returned documents
 * by status, operator, product and the two flags.
 */
package unnamed;

import java.util.Collection;

// Conditions of a receipt list: statuses, operator and product ids (database ids), and two flags.
public interface ReceiptFilter {

    int[] getStatuses();

    Collection<Integer> getOperatorIds();

    Collection<Integer> getProductIds();

    // Only documents not yet fulfilled.
    boolean isUnfulfilledOnly();

    // Only sales documents that came from the document source (DocumentSource = 2).
    boolean isDocumentSourceFilter();
}
