/*
 * Holds a stored document's record as given and returns that same reference from getData.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;

// Summary of a stored document, as a record.
public class DocumentSummary {

    private final DataRecord data;

    public DocumentSummary(DataRecord data) {
        this.data = data;
    }

    public DataRecord getData() {
        return data;
    }
}
