package unnamed;

// Keeps the clearing document selected in the cashier clearing list of one cashier.
public class CashierActions implements ItemChangeListener {

    private final CashierLoader loader;
    private final ButtonFactory buttonFactory;
    private final ReceiptContext context;
    private final Cashier cashier;
    private ProductRef2 selected;

    public CashierActions(CashierLoader loader, ButtonFactory buttonFactory, ReceiptContext context, Cashier cashier) {
        this.loader = loader;
        this.buttonFactory = buttonFactory;
        this.context = context;
        this.cashier = cashier;
    }

    @Override
    public void onItemChanged(ProductRef2 id) {
        selected = id;
    }

    public ProductRef2 getSelected() {
        return selected;
    }

    public Cashier getCashier() {
        return cashier;
    }
}
