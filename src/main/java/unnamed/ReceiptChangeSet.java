package unnamed;

// Registered with a controller to follow changes of receipts (not supported on the PC-Market database).
public interface ReceiptChangeSet extends ScheduleListener {
}
