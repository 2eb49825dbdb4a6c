/*
 * Routes document-number requests to the owner's stock controller. Both calls convert the document
 * type with PosPremiumSupport.fromDbRequest.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.DocumentContext;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import unnamed.DatePeriod;

// Document counters taken from the controller's stock controller (registered with DbLibDocument).
class StockChangeHook implements DocumentContext {

    private final PosPremiumController owner;

    StockChangeHook(PosPremiumController owner) {
        this.owner = owner;
    }

    /**
     * The inc argument is not forwarded; both trailing flags are passed as false.
     */
    @Override
    public int nextCounter(DocumentFormulaType type, int subType, DatePeriod period, boolean inc) throws Exception {
        // the next number is always taken, as DbLibDocument does without this hook
        return owner.getPospremiumController().allocateDocumentCounter(PosPremiumSupport.fromDbRequest(type), subType,
                period, false, false);
    }

    /**
     * Answers with countDocuments rather than allocateDocumentCounter, passing subtype and period
     * unchanged.
     */
    @Override
    public int peekCounter(DocumentFormulaType type, int subType, DatePeriod period) throws Exception {
        return owner.getPospremiumController().countDocuments(PosPremiumSupport.fromDbRequest(type), subType, period);
    }
}
