/*
 * Holds a per-context time stamp: both fields stay null until refresh stamps the context with the
 * current time and builds the text form from it.
 */
package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;
import unnamed.DateUtils;

/**
 * The time stamp of the customer change-log entries written by one customer write: refresh sets
 * it to now; operationDateStr is that time as text with the context id appended.
 */
class ChangeLogContext {
    private final int id;
    private DatePeriod operationDate;
    String operationDateStr;

    ChangeLogContext(int id) {
        this.id = id;
    }

    DatePeriod getOperationDate() {
        return operationDate;
    }

    static void refresh(ChangeLogContext context) {
        context.operationDate = DateUtils.now();
        // The text is the millisecond time, a slash and the id, so two contexts stamped in the
        // same millisecond still get different strings.
        context.operationDateStr = context.operationDate.format("yyyy-MM-dd HH:mm:ss.SSS") + "/" + context.id;
    }
}
