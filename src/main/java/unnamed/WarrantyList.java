/*
 * Provides a fixed list of three warranty options, each with an integer identifier, a name and a
 * price. The constructor builds the list once, and getOptions returns them in insertion order,
 * with the first option priced at 0.0.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class WarrantyList implements OptionSource {
    private ArrayList<WarrantyOptionItem> items;

    @Override
    public Iterator<WarrantyOptionItem> getOptions() {
        return this.items.iterator();
    }

    public WarrantyList() {
        this.items = new ArrayList();
        IdentifierFactory idFactory = IdentifierFactories.create();
        this.items.add(new WarrantyOption(this, idFactory.createIntIdentifier(1), "Gwarancja 12-mieś", AmountFactory.parse("0.0")));
        this.items.add(new WarrantyOption(this, idFactory.createIntIdentifier(2), "Gwarancja 24-mieś", AmountFactory.parse("90.0")));
        this.items.add(new WarrantyOption(this, idFactory.createIntIdentifier(3), "Gwarancja 36-mieś", AmountFactory.parse("150.0")));
    }
}
