/*
 * Only PaymentFormId becomes an identifier; the lookup's other columns pass through unchanged.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of a payment form id lookup: PaymentFormId as identifier.
 */
class PaymentFormIdMapper extends PassThroughMapper {

    PaymentFormIdMapper() {
        super(null, "PaymentFormId");
    }
}
