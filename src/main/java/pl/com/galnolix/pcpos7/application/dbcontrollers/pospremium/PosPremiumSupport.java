/*
 * Gathers statics shared by the PosPremium controllers. It translates between facade request kinds
 * and pos72 document types, and passes on the dialect and logger held in PremiumRegistry.
 */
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
        // A name match wins. For example, a request whose name equals a DocumentFormulaType
        // constant returns that constant without reaching the handler's mapping.
        for (DocumentFormulaType type : DocumentFormulaType.values()) {
            if (type.name().equals(request.name())) {
                return type;
            }
        }
        // Only kinds with no same-named type reach the handler's own mapping.
        return PosPremiumDocumentHandler.toDocumentType(request);
    }

    // The inverse of toDbRequest; a type no kind maps to gives NONE.
    static DataRequest fromDbRequest(DocumentFormulaType type) {
        // Delegates to PremiumRegistry, which tries a name match first and then a fixed table.
        return PremiumRegistry.fromDocumentType(type);
    }

    static IdentifierFactory getSettings() {
        // Creates the default factory on first use if none has been registered.
        return PremiumRegistry.getDialect();
    }

    static Logger getLogger() {
        // Null until PremiumRegistry.setConnection has been called.
        return PremiumRegistry.getLogger();
    }
}
