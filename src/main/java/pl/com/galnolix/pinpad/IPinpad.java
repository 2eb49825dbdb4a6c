/*
 * Types a pinpad whose only visible service here is the PAN of a verified card.
 */
package pl.com.galnolix.pinpad;

/**
 * A card pinpad. Its callers here only hold it and read the verified card's number.
 */
public interface IPinpad {

    // The result of reading/verifying a card on the pinpad.
    interface IPinpadVerifyInfo {
        String getCardPAN();
    }
}
