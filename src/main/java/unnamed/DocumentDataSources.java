/*
 * A process-wide registry: start-up code calls register once per kind, and printing code calls of
 * with a spec whose type picks the source. Both methods synchronize on the class, so a
 * registration and a lookup made from different threads see the same map.
 */
package unnamed;

import java.util.EnumMap;
import java.util.Map;

import pl.com.galnolix.pos72db.DataSourceTypes;

// The data sources of printed documents by kind, registered at start-up.
public final class DocumentDataSources {

    private static final Map<DataSourceTypes, DocumentDataSource> SOURCES = new EnumMap<DataSourceTypes, DocumentDataSource>(DataSourceTypes.class);

    private DocumentDataSources() {
    }

    /**
     * A second registration of the same kind replaces the first.
     */
    public static synchronized void register(DataSourceTypes type, DocumentDataSource source) {
        SOURCES.put(type, source);
    }

    // IllegalStateException when no source of that kind is registered
    public static synchronized DocumentDataSource of(DataSourceSpec spec) {
        DocumentDataSource source = SOURCES.get(spec.getType());
        if (source == null) {
            throw new IllegalStateException("Brak \u017ar\u00f3d\u0142a danych " + spec.getType());
        }
        return source;
    }
}
