/*
 * Three id columns become identifiers; amounts and the other columns pass through as read.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of payment rows: PaymentFormId, CurrencyId and OperatorId as identifiers.
 */
class PaymentFormTotalsMapper extends PassThroughMapper {

    PaymentFormTotalsMapper() {
        super(null, "PaymentFormId", "CurrencyId", "OperatorId");
    }
}
