/*
 * Loads the rows of a document list window. load asks the application's data source for documents
 * matching the request and filters, keeps at most limit of them, and adds readable operator and
 * station names to each record in place before returning them. submit hands work to the shared
 * executor, so a caller can run a load off its own thread. The window field only carries the
 * window this loader serves.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * Reads the documents of a list window from the document store (at most limit rows) in its own
 * thread, and adds the operator's and the station's names to each row (OperatorName, PosName).
 */
public class DocumentLoader {

    protected final Lookup operators;
    protected final ProductRef2 defaultPos;
    protected final Map<String, Station> stations;
    protected final int limit;
    protected final Logger logger;
    private final ExecutorService executor;
    private DocumentWindow window;

    public DocumentLoader(Lookup operators, ProductRef2 defaultPos, HashMap<String, Station> stations, int limit, Logger logger, ExecutorService executor) {
        this.operators = operators;
        this.defaultPos = defaultPos;
        this.stations = stations;
        this.limit = limit;
        this.logger = logger;
        this.executor = executor;
    }

    public void setWindow(DocumentWindow window) {
        this.window = window;
    }

    public DocumentWindow getWindow() {
        return window;
    }

    public ProductRef2 getDefaultPos() {
        return defaultPos;
    }

    public List<DataRecord> load(EditorRequest request, Map<String, String> filters) {
        // The limit goes to the query and is checked again in the loop, so a source that returns
        // more still yields at most limit rows.
        RecordList found = AppSettings.getDataSource().findDocuments(request, filters, limit);
        List<DataRecord> rows = new ArrayList<DataRecord>();
        for (int i = 0; i < found.size() && i < limit; i++) {
            DataRecord rec = (DataRecord) found.get(i);
            if (rec.hasValue("OperatorId")) {
                // The name is put into the found record itself, not into a copy.
                rec.put("OperatorName", operators.lookup(rec.getRef("OperatorId")));
            }
            // The station name is added only when the station map has an entry under the id's text
            // form; otherwise the row carries no PosName.
            if (rec.hasValue("PosId") && stations.containsKey(rec.getRef("PosId").toString())) {
                rec.put("PosName", stations.get(rec.getRef("PosId").toString()).getName());
            }
            rows.add(rec);
        }
        return rows;
    }

    public Future<?> submit(Runnable task) {
        // The returned Future lets the caller wait for the task or cancel it.
        return executor.submit(task);
    }
}
