package pl.com.galnolix.pos72db;

// Payment totals of one fiscal report (not supported on the PC-Market database).
public class PaymentSummary {
}
