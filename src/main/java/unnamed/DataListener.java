package unnamed;

import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.DocumentFormulaType;

/**
 * Document counters kept in memory by a stock-data source that stands in for the database
 * counters (pospremium document controllers): one counter per document type and sub-type
 * (the receipt kind), 0 until it is first set or advanced.
 */
public class DataListener {

    private final Logger logger;
    private final HashMap<String, Integer> counters = new HashMap<String, Integer>();

    public DataListener(Logger logger) {
        this.logger = logger;
    }

    // The current value of the counter.
    public synchronized int getNumberCount(DocumentFormulaType type, int subType) {
        Integer value = counters.get(key(type, subType));
        return value == null ? 0 : value.intValue();
    }

    // Advances the counter and returns its new value.
    public synchronized int getNextNumber(DocumentFormulaType type, int subType) {
        int next = getNumberCount(type, subType) + 1;
        counters.put(key(type, subType), Integer.valueOf(next));
        return next;
    }

    // Sets the counter to the number a document of the period was saved with.
    public synchronized void updateNumber(DocumentFormulaType type, int subType, DatePeriod period, int value) {
        counters.put(key(type, subType), Integer.valueOf(value));
        if (logger != null) {
            logger.log(Level.FINE, "[DataListener] " + key(type, subType) + " = " + value
                    + (period != null ? " (" + period + ")" : ""));
        }
    }

    private static String key(DocumentFormulaType type, int subType) {
        return type + ":" + subType;
    }
}
