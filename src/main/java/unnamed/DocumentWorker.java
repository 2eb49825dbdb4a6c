/*
 * Runs each reload as a task on the loader: it loads the rows for the request and the model's
 * current filters, sums each summary field, publishes the sums, and then installs the rows on the
 * Swing thread. Totals are published before the rows, so a listener that reacts to setRows reads
 * the new sums. A failure is logged under name and reported through the button factory.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Loads a list window's documents through its loader with the request and the chosen filters,
 * puts them in the list model and sums the summary fields over them.
 */
public class DocumentWorker {

    private final DocumentListModel model;
    private final EditorRequest request;
    private final DocumentLoader loader;
    private final List<String> summaryFields;
    private final ButtonFactory buttonFactory;
    private final Logger logger;
    private String name = "DocumentWorker";
    /**
     * Written by the loader thread and read on the Swing thread; volatile, and replaced as a whole
     * rather than updated, so readers see a complete map.
     */
    private volatile Map<String, BigDecimal> totals = new LinkedHashMap<String, BigDecimal>();

    public DocumentWorker(DocumentListModel model, EditorRequest request, DocumentLoader loader, ArrayList<String> summaryFields, ButtonFactory buttonFactory, Logger logger) {
        this.model = model;
        this.request = request;
        this.loader = loader;
        this.summaryFields = summaryFields;
        this.buttonFactory = buttonFactory;
        this.logger = logger;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DocumentListModel getModel() {
        return model;
    }

    public EditorRequest getRequest() {
        return request;
    }

    public Map<String, BigDecimal> getTotals() {
        return totals;
    }

    /**
     * The returned Future lets a caller wait until the rows are in the model, or until the error
     * has been reported.
     */
    public Future<?> reload() {
        return loader.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<DataRecord> rows = loader.load(request, model.getChosenFilters());
                    Map<String, BigDecimal> sums = new LinkedHashMap<String, BigDecimal>();
                    for (String field : summaryFields) {
                        // Each field starts at zero and skips rows without a value; for rows with
                        // 2.50, no value and 1.25 the sum is 3.75, and an empty list gives 0.
                        BigDecimal sum = BigDecimal.ZERO;
                        for (DataRecord row : rows) {
                            if (row.hasValue(field)) {
                                sum = sum.add(row.getDecimal(field));
                            }
                        }
                        sums.put(field, sum);
                    }
                    totals = sums;
                    // invokeAndWait holds the task until the model has the rows, so the Future
                    // completes only after they show.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            model.setRows(rows);
                        }
                    });
                } catch (Exception e) {
                    // name is the log message; setName lets callers tell workers apart.
                    logger.log(Level.SEVERE, name, e);
                    buttonFactory.showError("Błąd", "Nie można odczytać listy dokumentów", e);
                }
            }
        });
    }
}
