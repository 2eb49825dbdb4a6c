/*
 * A document list window reads its documents through this contract: single records by reference,
 * linked document ids, filtered lists and per-document column settings. Only getConfig has a body,
 * and it reads the application settings directly rather than going through the store.
 */
package unnamed;

import java.util.Map;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.StationConfig;

// The document store behind the document list windows.
public interface DocumentRepository {

    DataRecord getRecord(ProductRef2 ref);

    // The document record; the options may be null.
    DataRecord findRecord(ProductRef2 ref, DataRecord options);

    // The ids of the documents linked to a document (of the given link kind).
    ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind);

    // The documents a list window shows: of the request (type, customer, number or counter) and
    // the chosen filters (list key -> value), at most limit of them.
    RecordList findDocuments(EditorRequest request, Map<String, String> filters, int limit);

    // The per-document settings (list columns) of the store.
    ColumnSettings getColumnSettings();

    // Whether orders open in the new order editor: [Documents] NewOrderEditor of the config file.
    default StationConfig.Feature getConfig() {
        // With no config loaded, the feature is off, the same as when the key is absent, since the
        // default is false.
        Config config = AppSettings.getConfig();
        return new StationConfig.Feature(config != null && config.getBoolean("Documents", "NewOrderEditor", false));
    }
}
