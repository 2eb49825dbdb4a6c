/*
 * Gives the base three identifier columns and no identifier factory.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of payment rows: PaymentFormId, CurrencyId and OperatorId as identifiers.
 */
class ReceiptPaymentMapper extends PassThroughMapper {

    ReceiptPaymentMapper() {
        super(null, "PaymentFormId", "CurrencyId", "OperatorId");
    }
}
