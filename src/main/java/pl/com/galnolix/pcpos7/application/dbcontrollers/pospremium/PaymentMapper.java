/*
 * Describes how a ReceiptPayment row is copied into a record through RowCopyMapper: seven column
 * names, each paired by position with the value type it is read as.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a ReceiptPayment row: PaymentFormId and CurrencyId as integers, Description, Value,
 * ValueInCurrency, Change and ChangeInCurrency (null when not stored).
 */
class PaymentMapper extends RowCopyMapper {

    PaymentMapper() {
        // The names and the types are parallel arrays of seven entries each. Adding a column means
        // adding its type at the same index, or every later field gets the wrong type.
        super(null, new String[] {
                "PaymentFormId", "CurrencyId", "Description", "Value", "ValueInCurrency", "Change",
                "ChangeInCurrency"}, new ValueType[] {
                ValueType.INTEGER, ValueType.INTEGER, ValueType.STRING, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL,
                ValueType.BIGDECIMAL, ValueType.BIGDECIMAL});
    }
}
