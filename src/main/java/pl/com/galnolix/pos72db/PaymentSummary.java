package pl.com.galnolix.pos72db;

// Payment totals of one fiscal report (not supported on the pcm72 database).
public class PaymentSummary {
}
