/*
 * Reads a daily report with the same field list as a transaction document,
 * TransactionDocumentMapper.FIELDS.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// A daily report document (Dok of type DocumentQueries.DAILY_DOC_TYPE).
class DailyReportMapper extends FieldMapper {

    DailyReportMapper(PcmDbController controller) {
        super(null, TransactionDocumentMapper.FIELDS);
    }
}
