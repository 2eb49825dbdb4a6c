/*
 * Factory with one private implementation that only keeps its three arguments. Callers see just
 * the CustomerListEditor interface.
 */
package unnamed;

// Makes the customer list editor of a sale or delivery window.
public final class CustomerListEditors {

    private CustomerListEditors() {
    }

    // The editor over the customers, the picker rows and the sale settings.
    private static final class Editor implements CustomerListEditor {

        /**
         * Held as given; rows and settings may be null, since only customers is checked.
         */
        final ItemLine customers;
        final ItemContext rows;
        final SaleSettings settings;

        Editor(ItemLine customers, ItemContext rows, SaleSettings settings) {
            this.customers = customers;
            this.rows = rows;
            this.settings = settings;
        }
    }

    public static CustomerListEditor create(ItemLine customers, ItemContext rows, SaleSettings settings) throws CustomerListException {
        // A null customer list is rejected up front with a checked exception.
        if (customers == null) {
            throw new CustomerListException("Brak listy klientów");
        }
        return new Editor(customers, rows, settings);
    }
}
