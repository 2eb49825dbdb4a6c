package unnamed;

import java.util.HashMap;
import java.util.Map;

// The document an editor works on: its customer and the sort position of its keys.
public class SaleDocument {

    private InvoiceParty customer;
    private final Map<Integer, Integer> sortOrders = new HashMap<>();

    public InvoiceParty getCustomer() {
        return customer;
    }

    public void setCustomer(InvoiceParty customer) {
        this.customer = customer;
    }

    // the position given to a key; null when it has none
    public Integer getSortOrder(int key) {
        return sortOrders.get(key);
    }

    public void setSortOrder(int key, int order) {
        sortOrders.put(key, order);
    }
}
