/*
 * Reason codes used by ReceiptEditingException; their names also serve as its default message.
 */
package unnamed;

/** Why a change of the customer or loyalty card of a receipt was refused. */
public enum ReceiptEditingError {
    NONE, CUSTOMER_ONCE_SET_CANOT_BE_CHANGED, CUSTOMER_CARD_CODE_NOT_ACCEPTED, CUSTOMER_CARD_EXPIRED,
    CUSTOMER_CARD_SERVICE_NOT_FOUND, CUSTOMER_NOT_SET_ERROR, DISCOUNT_ALREADY_SET_FOR_CUSTOMERCARD
}
