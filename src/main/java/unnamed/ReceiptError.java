/*
 * Reasons a receipt operation was refused; NONE means no refusal.
 */
package unnamed;

/** Why a receipt operation was refused. */
public enum ReceiptError {
    NONE, CUSTOMER_IS_NOT_TAX_PAYER
}
