/*
 * Reads customer card formats from the back-office database through DbConnectionFactory.
 * getFormats lists every active row in CardFormatId order, and getFormat looks up one active row
 * by its prefix. Each call opens a new session on the database and nothing is cached, so changes
 * to the CustomerCardFormat table show on the next call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

// Customer card formats of a back-office database, read on each call (AppContext.getCustomerCardSettings).
public class CardFormatSettings {
    private final BaseDatabase database;

    CardFormatSettings(BaseDatabase database) {
        this.database = database;
    }

    // The active formats; none (and logged) when the database cannot be read.
    public CustomerCardFormat[] getFormats() {
        // Whatever was added before a DbException is still returned, so a caller cannot tell a
        // failed read from a table with no active formats.
        List<CustomerCardFormat> formats = new ArrayList<CustomerCardFormat>();
        try {
            RecordCursor cursor = DbConnectionFactory.query(database.openSession(),
                    "SELECT * FROM CustomerCardFormat WHERE IsActive = 1 ORDER BY CardFormatId",
                    DbConnectionFactory.newParams(), DbConnectionFactory.defaultMapper(), true);
            while (cursor.next()) {
                formats.add(new CustomerCardFormat(cursor.getRecord()));
            }
            cursor.close();
        } catch (DbException e) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu formatów kart klienta", e);
        }
        // A zero-length array lets toArray size the result, which is empty when nothing was read.
        return formats.toArray(new CustomerCardFormat[0]);
    }

    // The active format with this prefix, or null.
    public CustomerCardFormat getFormat(String prefix) throws CustomerCardException {
        try {
            DataRecord record = DbConnectionFactory.querySingle(database.openSession(),
                    "SELECT * FROM CustomerCardFormat WHERE Prefix = ? AND IsActive = 1",
                    DbConnectionFactory.stringParams(prefix), DbConnectionFactory.defaultMapper(), true);
            // A missing or inactive prefix gives null rather than an exception; database errors
            // become CustomerCardException with the same message.
            return record == null ? null : new CustomerCardFormat(record);
        } catch (DbException e) {
            throw new CustomerCardException(e.getMessage(), e);
        }
    }
}
