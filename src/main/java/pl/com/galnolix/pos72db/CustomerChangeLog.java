/*
 * Builds one CustomerChangeLog row from setters and inserts it; nothing here reads or updates
 * these rows. There is no generated column, and the row's key is CustomerId, EventType and
 * OperationDateStr.
 */
package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One CustomerChangeLog row: an event in a customer's history (became a retail customer, person
 * type added or removed, consent changed), with the time of the change.
 */
public class CustomerChangeLog extends RowEntity {

    public CustomerChangeLog() {
        // Because the text form of the date is part of the key, two events of the same type for
        // one customer need different OperationDateStr values.
        super("CustomerChangeLog", null, "CustomerId", "EventType", "OperationDateStr");
    }

    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public void setEventType(Integer value) {
        set("EventType", value);
    }

    public void setPersonTypeId(Integer value) {
        set("PersonTypeId", value);
    }

    public void setConsentId(Integer value) {
        set("ConsentId", value);
    }

    public void setStatus(Integer value) {
        set("Status", value);
    }

    public void setVersion(String value) {
        set("Version", value);
    }

    public void setOperationDate(DatePeriod value) {
        set("OperationDate", value);
    }

    public void setOperationDateStr(String value) {
        set("OperationDateStr", value);
    }

    public void insert(DbConnection3 conn) throws DbException {
        // Passes false, so the connection stays with the caller to close.
        insertRow(conn, false);
    }
}
