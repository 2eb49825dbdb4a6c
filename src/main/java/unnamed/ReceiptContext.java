/*
 * Gives list windows station data, three editor requests, and actions on a chosen receipt.
 */
package unnamed;

// What the back-office list windows get from the program: stations, the list requests, and the
// receipt operations their buttons start.
public interface ReceiptContext {

    Stations getStations();

    EditorRequest getDocRequest();

    EditorRequest getFiscalRequest();

    EditorRequest getCashierRequest();

    /**
     * Actions take receipt references, and invoice creation also takes the buyer's reference; none
     * returns a result.
     */
    void createInvoice(ProductRef2 receipt, ProductRef2 buyer);

    void refund(ProductRef2 receipt);

    void reprint(ProductRef2 receipt);
}
