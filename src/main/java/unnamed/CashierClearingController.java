/*
 * Passes its loader, worker, summary dialog, actions and identifier factory unchanged to
 * DocumentController and adds no behaviour.
 */
package unnamed;

// Controller of the cashier clearing list.
public class CashierClearingController extends DocumentController {

    public CashierClearingController(CashierLoader loader, DocumentWorker worker, BaseSummaryDialog summary, CashierActions actions, IdentifierFactory identifiers) {
        super(loader, worker, summary, actions, identifiers);
    }
}
