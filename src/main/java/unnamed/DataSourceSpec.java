/*
 * Wraps one DataSourceTypes value, fixed in the constructor and read back unchanged through
 * getType.
 */
package unnamed;

import pl.com.galnolix.pos72db.DataSourceTypes;

// Which data source a printed document needs.
public class DataSourceSpec {

    private final DataSourceTypes type;

    public DataSourceSpec(DataSourceTypes type) {
        this.type = type;
    }

    public DataSourceTypes getType() {
        return type;
    }
}
