/*
 * Maps refund rows through FieldMapper pairs, taking the linked receipt's id from PoprzedniDokID
 * and the sum from Razem.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// A refund (Dok of type 8) linked to a receipt through Zaleznosc.
class RefundMapper extends FieldMapper {

    RefundMapper(IdentifierFactory ids) {
        super(ids, "DocId=DokId:I", "ReceiptId=PoprzedniDokID:I", "DocNumber=NrDok:S", "DateTime=Data:T",
                "DocCounter=KolejnyWDniu:N", "Total=Razem:D", "OperatorId=UzId:I");
    }
}
