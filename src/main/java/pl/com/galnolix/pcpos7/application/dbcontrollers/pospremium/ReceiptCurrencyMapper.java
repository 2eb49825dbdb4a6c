/*
 * Describes a ReceiptCurrency row, copied into a record through RowCopyMapper, with one type per
 * column.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a ReceiptCurrency row of a receipt: CurrencyId and PosId as integers, CurrencyRate, Total and
 * TotalInCurrency.
 */
class ReceiptCurrencyMapper extends RowCopyMapper {

    ReceiptCurrencyMapper() {
        // The five names and types are matched by position. The identifier factory argument is
        // null.
        super(null, new String[] {
                "CurrencyId", "PosId", "CurrencyRate", "Total", "TotalInCurrency"}, new ValueType[] {
                ValueType.INTEGER, ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL, ValueType.BIGDECIMAL});
    }
}
