package unnamed;

// The data of the sale a customer is being chosen for (handed on to the customer handlers).
public interface ReceiptSaleData {

    // The cashier chooses one of several parties found by NIP or licence plate (null = cancelled).
    CustomerSelection selectCustomer(CustomerSearchType type, InvoiceParty[] parties, String searchText, boolean withCards);
}
