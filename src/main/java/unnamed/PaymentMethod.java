package unnamed;

// Payment method of a stored document (its change is not supported on the PC-Market database).
public class PaymentMethod {
}
