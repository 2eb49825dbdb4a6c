/*
 * Binds the selected-item actions of the clearing list to one cashier and its loader. The cashier
 * is fixed at construction and exposed read-only.
 */
package unnamed;

// Keeps the clearing document selected in the cashier clearing list of one cashier.
public class CashierActions extends SelectedItemActions {

    private final CashierLoader loader;
    private final Cashier cashier;

    public CashierActions(CashierLoader loader, ButtonFactory buttonFactory, ReceiptContext context, Cashier cashier) {
        super(buttonFactory, context);
        this.loader = loader;
        this.cashier = cashier;
    }

    public Cashier getCashier() {
        return cashier;
    }
}
