/*
 * Passes the identifier factory and six output=column:code pairs to FieldMapper, which does all
 * the reading.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// Print confirmations (Dok of type DocumentQueries.CONFIRMATION_DOC_TYPE; Param4 = confirmed document).
class ConfirmationMapper extends FieldMapper {

    ConfirmationMapper(IdentifierFactory ids) {
        super(ids, "ConfirmationId=DokId:I", "DocId=Param4:I", "DocNumber=NrDok:S", "OperatorId=UzId:I",
                "PrintState=Opcja4:N", "Date=Data:T");
    }
}
