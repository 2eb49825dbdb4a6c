/*
 * A RecordCursor that is already used up: next and hasNext always report false, both record
 * getters return null, and close does nothing.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataRecord;
import unnamed.RecordCursor;

// A cursor with no rows (product scope NONE).
class EmptyRecordCursor implements RecordCursor {

    /**
     * The controller argument is ignored and nothing is stored.
     */
    EmptyRecordCursor(PcmDbController controller) {
    }

    public boolean next() {
        return false;
    }

    public DataRecord getRecord() {
        return null;
    }

    public boolean hasNext() {
        return false;
    }

    public DataRecord nextRecord() {
        return null;
    }

    public void close() {
    }
}
