package unnamed;

// Keeps the fiscal document selected in the fiscal list.
public class FiscalActions implements ItemChangeListener {

    private final FiscalLoader loader;
    private final ButtonFactory buttonFactory;
    private final ReceiptContext context;
    private ProductRef2 selected;

    public FiscalActions(FiscalLoader loader, ButtonFactory buttonFactory, ReceiptContext context) {
        this.loader = loader;
        this.buttonFactory = buttonFactory;
        this.context = context;
    }

    @Override
    public void onItemChanged(ProductRef2 id) {
        selected = id;
    }

    public ProductRef2 getSelected() {
        return selected;
    }
}
