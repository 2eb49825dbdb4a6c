/*
 * Stores each serialization entry as a name and value in the Settings table, one write per entry
 * under a single group.
 */
package unnamed;

import pl.com.galnolix.pos72db.DocumentNumberFormats;

// Writes the application's serialization state into the Settings table (group "AppSerialization").
public class ItemWriter {

    /**
     * The one group name under which every entry is written.
     */
    static final String GROUP = "AppSerialization";

    public void write(DbConnection3 conn, AppSerializationInfo[] items) throws DbException {
        for (AppSerializationInfo item : items) {
            DocumentNumberFormats.write(conn, "Settings", GROUP, item.getName(), item.getValue());
        }
    }
}
