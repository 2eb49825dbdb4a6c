/*
 * Copies every field of a record into a new map-based receipt.
 */
package unnamed;

import java.util.Iterator;

// A receipt read from the database, as one record with its fields.
public class ReceiptDocument extends DataMap {

    public ReceiptDocument(DataRecord record) {
        Iterator<DocumentField> fields = record.fieldIterator();
        // Fields are added one by one in the record's iteration order.
        while (fields.hasNext()) {
            add(fields.next());
        }
    }
}
