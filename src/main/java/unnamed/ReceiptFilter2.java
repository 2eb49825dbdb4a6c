/*
 * Search conditions for documents: a date range, a number fragment and a customer id.
 */
package unnamed;

// Conditions of a document search: date range, part of the document number, customer.
public interface ReceiptFilter2 {

    DateRange getDateRange();

    String getDocNr();

    ProductRef2 getCustomer();
}
