/*
 * Maps DokId, Data, Razem and NrDok to DocId, Date, TransferValue and DocNumber through
 * FieldMapper.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// A cash transfer document: its date and amount.
class TransactionLookup extends FieldMapper {

    TransactionLookup(PcmDbController controller) {
        super(null, "DocId=DokId:I", "Date=Data:T", "TransferValue=Razem:D", "DocNumber=NrDok:S");
    }
}
