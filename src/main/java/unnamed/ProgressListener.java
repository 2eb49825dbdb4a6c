package unnamed;

// Told about the progress of a long database operation (acceptInventory).
public interface ProgressListener {

    // One progress report: its kind (e.g. ProgressType.COUNT), value and text.
    void onProgress(Object kind, Object value, String text);
}
