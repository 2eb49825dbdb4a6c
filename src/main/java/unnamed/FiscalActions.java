/*
 * Selection actions for fiscal documents: it builds the shared selected-item base from the button
 * factory and context, and keeps the fiscal loader.
 */
package unnamed;

// Keeps the fiscal document selected in the fiscal list.
public class FiscalActions extends SelectedItemActions {

    private final FiscalLoader loader;

    public FiscalActions(FiscalLoader loader, ButtonFactory buttonFactory, ReceiptContext context) {
        super(buttonFactory, context);
        this.loader = loader;
    }
}
