/*
 * Uses RowCopyMapper's field=column form to rename the aggregate columns ilosc, total and maxtime,
 * typed as integer, decimal and date.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the count, total to pay and latest LastUpdate of the cancelled receipts of a shift.
 */
class CanceledReceiptsMapper extends RowCopyMapper {

    CanceledReceiptsMapper() {
        super(null, new String[] {
                "TotalCanceledCount=ilosc", "TotalCanceledValue=total", "MaxTimeCanceledReceipt=maxtime"}, new ValueType[] {
                ValueType.INTEGER, ValueType.BIGDECIMAL, ValueType.DATE});
    }
}
