/*
 * Combines two columns into one IDENTIFIER field, posid first and frid second, with no
 * IdentifierFactory passed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a fiscal report id row (frid, posid) to FiscalReportId, the pair (POS id, fiscal report id)
 * that readFiscalReportForReceipt takes.
 */
class FiscalReportMapper extends RowCopyMapper {

    FiscalReportMapper() {
        super(null, new String[] {"FiscalReportId=posid+frid"}, new ValueType[] {ValueType.IDENTIFIER});
    }
}
