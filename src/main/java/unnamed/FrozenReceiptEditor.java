package unnamed;

// A receipt parked in the database to be finished later (not supported on the pcm72 database).
public interface FrozenReceiptEditor {
}
