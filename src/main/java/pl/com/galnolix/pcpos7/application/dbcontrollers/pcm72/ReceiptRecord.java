/*
 * Builds a map that holds every field of the source record, added one by one in the order its
 * iterator gives them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DataMap;
import unnamed.DataRecord;

// A receipt as read from the database (a copy of the mapped record).
class ReceiptRecord extends DataMap {

    ReceiptRecord(DataRecord source) {
        for (java.util.Iterator<unnamed.DocumentField> it = source.fieldIterator(); it.hasNext();) {
            add(it.next());
        }
    }
}
