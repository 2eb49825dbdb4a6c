/*
 * Builds one OperatorConfig row from its setters. save updates or inserts the row by its
 * four-column key, then optionally ends the transaction and closes the connection, in that order.
 */
package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One OperatorConfig row: a setting of an operator (group, name, ordinal of the part, value),
 * keyed by operator, group, name and ordinal.
 */
class ConfigWriter extends RowEntity {

    ConfigWriter() {
        // There is no generated id (null); the row is identified only by operator, group, name and
        // ordinal.
        super("OperatorConfig", null, "OperatorId", "ParamGroup", "ParamName", "Ordinal");
    }

    void setOperatorId(int value) {
        set("OperatorId", Integer.valueOf(value));
    }

    void setParamGroup(String value) {
        set("ParamGroup", value);
    }

    void setParamName(String value) {
        set("ParamName", value);
    }

    void setOrdinal(int value) {
        set("Ordinal", Integer.valueOf(value));
    }

    void setParamValue(String value) {
        set("ParamValue", value);
    }

    void setLastUpdate(DatePeriod value) {
        set("LastUpdate", value);
    }

    /**
     * Updates the row of the same key or inserts it; with autoClose the session is closed after,
     * with commit the session's transaction is committed.
     */
    void save(boolean autoClose, DbConnection3 conn, boolean commit) throws DbException {
        // Runs before the commit and close below; the transaction is ended while the connection is
        // still open.
        saveRow(conn, false);
        if (commit) {
            conn.endTransaction();
        }
        // Reached only when the save and the commit succeed; an exception leaves the connection
        // open.
        if (autoClose) {
            conn.close();
        }
    }
}
