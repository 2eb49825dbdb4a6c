package unnamed;

// A receipt parked in the database to be finished later (not supported on the PC-Market database).
public interface FrozenReceiptEditor {
}
