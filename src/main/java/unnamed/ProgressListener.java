package unnamed;

// Told about the progress of a long database operation (acceptInventory).
public interface ProgressListener {
}
