package unnamed;

// Registered with a controller to follow changes of receipts (not supported on the pcm72 database).
public interface ReceiptChangeSet extends ScheduleListener {
}
