package unnamed;

// The payment method stored for a receipt.
public class ReceiptPayment extends PaymentMethod {
}
