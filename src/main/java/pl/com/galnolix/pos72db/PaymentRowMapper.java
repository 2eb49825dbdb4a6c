/*
 * Uses the factory it is given rather than the default; all other columns, amounts included, pass
 * through as read.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the CCPayment rows read per currency (CashierClearingStore.readPaymentsByCurrency):
 * every column as it is, PaymentFormId and CurrencyId as identifiers of the given factory.
 */
class PaymentRowMapper extends PassThroughMapper {

    PaymentRowMapper(IdentifierFactory ids) {
        super(ids, "PaymentFormId", "CurrencyId");
    }
}
