/*
 * Item change listener that keeps the last id reported through onItemChanged and returns it from
 * getSelected; it is null until the first change.
 */
package unnamed;

// The actions of a back-office list window: keeps the item selected in the list.
public class SelectedItemActions implements ItemChangeListener {

    private final ButtonFactory buttonFactory;
    private final ReceiptContext context;
    private ProductRef2 selected;

    SelectedItemActions(ButtonFactory buttonFactory, ReceiptContext context) {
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
