package unnamed;

// The payment forms of the cash desk (AppContext.getPaymentFormService), handed to the shift-report builder.
public interface PaymentFormService {
}
