/*
 * Configures the generic row copier with one identifier field, so each row yields a single pair
 * identifier built from posid then frid, or null when either column is null.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a fiscal report id row (frid, posid) to FiscalReportId, the pair (POS id, fiscal report id)
 * that readFiscalReportForReceipt takes, made by the given id factory.
 */
class ReceiptDateField extends RowCopyMapper {

    ReceiptDateField(IdentifierFactory ids) {
        super(ids, new String[] {"FiscalReportId=posid+frid"}, new ValueType[] {ValueType.IDENTIFIER});
    }
}
