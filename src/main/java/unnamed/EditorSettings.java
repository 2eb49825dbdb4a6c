/*
 * Everything an invoice editor takes from an order: its numbers, receipt, items, texts and loyalty
 * state, plus callbacks back into the order. Most methods only read. resetDetails, sendToKitchen
 * and releaseLots act on the order, and the two nested interfaces return support documents and
 * reserved lots to it. Nullable results are marked where they occur, and getExtraOperator uses
 * Optional instead of null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

// The order an invoice editor is opened from (DeliveryDocumentFactory hands it over; the host application's order model).
public interface EditorSettings {

    int getOrderNumber();

    int getReceiptNumber();

    Receipt getReceipt();

    OrderItems getItems();

    // the invoice texts the order brings (null: none)
    String getHeader();

    String getFooter();

    String getComment();

    // drops the invoice details taken over from the order
    void resetDetails();

    // the order goes to the kitchen
    boolean isKitchenOrder();

    // shows (show), sends (send) or reprints (reprint) the order in the kitchen for the invoice; true when shown
    boolean sendToKitchen(boolean show, boolean send, boolean reprint, ProductRef2 invoiceId);

    // the loyalty rules of the order and the ids of those the customer was notified of
    ArrayList<LoyaltyRule> getLoyaltyRules();

    List<Long> getNotifiedRuleIds();

    // the second operator of the order, if any
    Optional<Cashier> getExtraOperator();

    // the receipt whose customer holds the loyalty cards already used for the order
    Receipt getLoyaltyReceipt();

    // the order as a record for the sync call
    DataRecord getOrderRecord();

    // the order's goods already left the stock (no new issue lines)
    boolean isStockIssued();

    List<?> getInventories();

    UUID getTransactionId();

    String getCustomerCard();

    // where the support document of a saved invoice goes; null when the order keeps none
    SupportDocuments getSupportDocuments();

    // the order number of an external system (saved as a text of kind 49 on the invoice)
    String getExternalOrderNumber();

    OrderLots getLots();

    TaxEntry[] getTaxEntries();

    // hands the lots kept at save back to the order, to be released into the target lot
    void releaseLots(LotEntry[] sourceLots, LotEntry[] reservedLots, int receiptNumber, int targetLot, TaxEntry[] taxes);

    /**
     * register may throw RuleException or UnavailableException, so a caller saving an invoice must
     * handle both.
     */
    interface SupportDocuments {
        void register(SupportDocument document, UpdateInfo options) throws RuleException, UnavailableException;
    }

    // the lots the order's lines are booked on
    interface OrderLots {
        /**
         * These are the lots later passed back to releaseLots as reservedLots.
         */
        LotEntry[] getReservedLots();
    }
}
