/*
 * Passes a fixed descriptor list to FieldMapper; each entry names a record field, the Dok column
 * it reads and, after the colon, a letter that FieldMapper reads.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// A transaction document (Dok); DocumentType, which the list functions' open and print read, is its TypDok.
class TransactionDocumentMapper extends FieldMapper {

    static final String[] FIELDS = {"DocId=DokId:I", "DocType=TypDok:N", "DocumentType=TypDok:N", "DocNumber=NrDok:S", "Date=Data:T",
        "DocCounter=KolejnyWDniu:N", "Total=Razem:D", "TotalNetto=Netto:D", "TotalVat=Podatek:D", "OperatorId=UzId:I",
        "IsDeleted=Aktywny:X"};

    TransactionDocumentMapper(PcmDbController controller) {
        super(null, FIELDS);
    }
}
