package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.DocumentFormulaType;
import unnamed.DataRequest;
import unnamed.IdentifierFactory;
import unnamed.Logger;

/**
 * Statics shared by the PosPremium controllers: the facade document kind to and from the pos72
 * document type, and the registered identifier factory and logger.
 */
final class PosPremiumSupport {

    private PosPremiumSupport() {
    }

    // A kind of the same name maps to that type; the others as PosPremiumDocumentHandler maps them.
    static DocumentFormulaType toDbRequest(DataRequest request) {
        for (DocumentFormulaType type : DocumentFormulaType.values()) {
            if (type.name().equals(request.name())) {
                return type;
            }
        }
        return PosPremiumDocumentHandler.toDocumentType(request);
    }

    // The inverse of toDbRequest; a type no kind maps to gives NONE.
    static DataRequest fromDbRequest(DocumentFormulaType type) {
        for (DataRequest request : DataRequest.values()) {
            if (request.name().equals(type.name())) {
                return request;
            }
        }
        switch (type) {
        case NON_CANCEL_RECEIPT: return DataRequest.RECEIPT;
        case CANCEL_RECEIPT: return DataRequest.DELETED_RECEIPT;
        case DOCUMENT_ON_OPEN: return DataRequest.SHIFT_START;
        case DOCUMENT_ON_CLOSE: return DataRequest.SHIFT_CLOSE;
        case RECEIPTREFUND: return DataRequest.RECEIPT_REFUND;
        case INVOICEFORRECEIPT: return DataRequest.INVOICE_FOR_CUSTUMER;
        case RECEIPTREFUNDINVOICE: return DataRequest.RECEIPT_REFUND_INVOICE;
        case RECEIPTEXTERNALRELEASE: return DataRequest.RECEIPT_EXTERNAL_RELEASE;
        case EXTERNALRELEASE: return DataRequest.EXTERNAL_RELEASE;
        case PRZESUNIECIE_TOWARU: return DataRequest.PRZESUNIECIE_TOAWRU_PRZECENIONEGO;
        case FAKTURA_VAT: return DataRequest.INVOICE_VAT;
        case RECEIPT_REFUND_NIP_450zl: return DataRequest.RECEIPT_REFUND_450zl;
        case OBROT_OPAKOWANIAMI: return DataRequest.OBROT_OPAKOWANIAMI_FV;
        default: return DataRequest.NONE;
        }
    }

    static IdentifierFactory getSettings() {
        return PremiumRegistry.getDialect();
    }

    static Logger getLogger() {
        return PremiumRegistry.getLogger();
    }
}
