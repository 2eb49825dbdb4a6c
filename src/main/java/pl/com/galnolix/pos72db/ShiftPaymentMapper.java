/*
 * Configures PassThroughMapper without an identifier factory for payment rows.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of payment rows: PaymentFormId, CurrencyId and OperatorId as identifiers.
 */
class ShiftPaymentMapper extends PassThroughMapper {

    ShiftPaymentMapper() {
        super(null, "PaymentFormId", "CurrencyId", "OperatorId");
    }
}
