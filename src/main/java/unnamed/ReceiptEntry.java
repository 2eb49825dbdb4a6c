/*
 * A receipt line waiting to be saved with its document, exposing its product id and item number.
 */
package unnamed;

// A receipt line waiting to be saved with its document (MarketPremiumDbController.saveDocumentItems).
public interface ReceiptEntry {

    // The line itself: product and item number.
    Line getLine();

    interface Line {
        ProductRef2 getProductId();

        int getItemId();
    }
}
