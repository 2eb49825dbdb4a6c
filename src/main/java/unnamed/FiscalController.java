/*
 * Adds nothing of its own: loader, worker, summary dialog, actions and identifiers go straight to
 * the document controller base.
 */
package unnamed;

// Controller of the fiscal document list.
public class FiscalController extends DocumentController {

    public FiscalController(FiscalLoader loader, DocumentWorker worker, FiscalSummaryDialog summary, FiscalActions actions, IdentifierFactory identifiers) {
        super(loader, worker, summary, actions, identifiers);
    }
}
