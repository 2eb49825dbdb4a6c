/*
 * Declares the contract of one loyalty system: four entry points (a typed number, a
 * pinpad-verified card, the current state, or a customer without a card) each yield a
 * LoyaltyOutcome, the first two also taking an offline flag, while sale events arrive through
 * handleEvent and the item and state callbacks.
 */
package unnamed;

import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo;

// A loyalty system of the sale: it turns a card (or none) into a rule set and follows the sale's events.
public interface LoyaltySystem {

    LoyaltyOutcome processTransaction(String number, boolean offline);

    LoyaltyOutcome processCard(IPinpadVerifyInfo card, boolean offline);

    LoyaltyOutcome processCurrent();

    LoyaltyOutcome processEmpty(InvoiceParty customer);

    void cancel();

    String getSystemCode();

    void handleEvent(PosEvent event);

    RewardResult createRewards(ProductRef2 product, ReceiptLines lines);

    IPinpad getPinpad();

    boolean acceptsCard(String cardNumber);

    String getName();

    void onItemsChanged(ExtraLine[] items, int idx, int count);

    void onStateChanged(SaleState state);

    void onItemsAdded(ExtraLine[] items, int idx);
}
