/*
 * Both getters address the same rows by index and report a missing row by throwing rather than by
 * returning null; finish ends the whole context, not one row.
 */
package unnamed;

// The customer rows a picker shows: the customer id and licence plate of each; a row it does not
// have gives ReceiptStateException.
public interface ItemContext {

    ProductRef2 getCustomerId(int index) throws ReceiptStateException;

    String getLicensePlate(int index) throws ReceiptStateException;

    // ends the context (an editor's session context when its invoice is done)
    void finish();
}
