package unnamed;

// The data of the sale a customer is being chosen for (handed on to the customer handlers).
public interface ReceiptSaleData {
}
