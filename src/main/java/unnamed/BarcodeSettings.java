/*
 * Reads barcode formats and customer cards from the attached database on every call, keeping
 * nothing between calls. getFormats lists the active formats in id order, and getFormat finds one
 * active format by prefix. getCustomerCard finds an active card's id by its code and then reads
 * the full card through CustomerCard.read. Database errors are logged in getFormats, but the other
 * two methods rethrow them as CustomerCardException with the original as cause.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CustomerCard;

// Barcode formats and customer cards of a back-office database, read on each call (AppContext.getSettingsProvider).
public class BarcodeSettings {
    private final BaseDatabase database;

    BarcodeSettings(BaseDatabase database) {
        this.database = database;
    }

    // The active formats; none (and logged) when the database cannot be read.
    public BarcodeFormat[] getFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        try {
            RecordCursor cursor = DbConnectionFactory.query(database.openSession(),
                    "SELECT * FROM BarcodeFormat WHERE IsActive = 1 ORDER BY BarcodeFormatId",
                    DbConnectionFactory.newParams(), DbConnectionFactory.defaultMapper(), true);
            while (cursor.next()) {
                formats.add(new BarcodeFormat(cursor.getRecord()));
            }
            cursor.close();
        } catch (DbException e) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu formatów kodów kreskowych", e);
        }
        return formats.toArray(new BarcodeFormat[0]);
    }

    // The active format with this prefix, or null.
    public BarcodeFormat getFormat(String prefix) throws CustomerCardException {
        try {
            // The prefix is bound as a parameter. No match gives null, and callers must catch
            // CustomerCardException here as well.
            DataRecord record = DbConnectionFactory.querySingle(database.openSession(),
                    "SELECT * FROM BarcodeFormat WHERE Prefix = ? AND IsActive = 1",
                    DbConnectionFactory.stringParams(prefix), DbConnectionFactory.defaultMapper(), true);
            return record == null ? null : new BarcodeFormat(record);
        } catch (DbException e) {
            throw new CustomerCardException(e.getMessage(), e);
        }
    }

    // The active card with this code, or null.
    public CustomerCard getCustomerCard(String code) throws CustomerCardException {
        // The session is opened here and closed in finally because CustomerCard.read needs it
        // after the id lookup, so both reads go through one session.
        DbConnection3 session = database.openSession();
        try {
            DataRecord record = DbConnectionFactory.querySingle(session,
                    "SELECT CustomerCardId FROM CustomerCard WHERE CardCode = ? AND IsActive = 1",
                    DbConnectionFactory.stringParams(code), DbConnectionFactory.defaultMapper(), false);
            return record == null ? null : CustomerCard.read(session, record.getInt("CustomerCardId"), false, false);
        } catch (DbException e) {
            throw new CustomerCardException(e.getMessage(), e);
        } finally {
            session.close();
        }
    }
}
