/*
 * Keeps the record to save fixed, alongside a separate mutable save result. getSaveResult returns
 * null until setSaveResult stores a value, so callers can test it to see whether a result was set.
 */
package unnamed;

// A document ready to be saved and printed: its record and, once saved, the record the database returned.
public class PrintableDocumentHandle {

    private final DataRecord record;
    private DataRecord saveResult = null;

    public PrintableDocumentHandle(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }

    public void setSaveResult(DataRecord saveResult) {
        this.saveResult = saveResult;
    }

    public DataRecord getSaveResult() {
        return saveResult;
    }
}
