/*
 * Fifteen constants in fixed order; inserting one shifts the ordinal of every constant after it.
 */
package unnamed;

// Kind of entity a data listener receives and a change notice concerns.
public enum DataType {
    PRODUCT, PRODUCT_GROUP, CURRENCY, CUSTOMER, OPERATOR, BARCODE_FORMAT, VAT_RATE, UNIT_NAME,
    PAYMENT_FORM, DISCOUNT_LEVEL, CATEGORY, CUSTOMER_CARD_FORMAT, DOCUMENT, RULE, PRODUCT_STOCK
}
