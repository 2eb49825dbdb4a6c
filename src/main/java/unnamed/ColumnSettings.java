/*
 * Reads and writes per-document settings through SettingsTable on one connection, building the
 * group from the setting type and the document reference and passing the key as the setting name.
 */
package unnamed;

import pl.com.galnolix.pos72db.SettingType;
import pl.com.galnolix.pos72db.SettingsTable;

/**
 * Per-document settings in the Settings table: the group is the setting kind and the document id
 * ("documentListColumn:12"), the name is the setting's key.
 */
public class ColumnSettings {

    private final DbConnection3 conn;

    public ColumnSettings(DbConnection3 conn) {
        this.conn = conn;
    }

    private static String group(ProductRef2 document, SettingType type) {
        // The group depends only on the enum constant name and the reference's toString, so
        // references with equal string forms share their settings.
        return type.name() + ":" + document;
    }

    // null when nothing is stored
    public String getColumnValue(ProductRef2 document, SettingType type, String key) throws DbException {
        return SettingsTable.getValue(conn, group(document, type), key, false);
    }

    public void setColumnValue(ProductRef2 document, SettingType type, String key, String value) throws DbException {
        SettingsTable.setValue(conn, group(document, type), key, value, false);
    }
}
