/*
 * Keeps two in-memory stores behind one lock. The first holds document number counters keyed by
 * type and sub-type. The second holds per-stock-id quantities along with the part locked for open
 * receipts. Counters start at 0, advance by one, or are overwritten by a saved document's number.
 * Stock moves through lock and then either sell or unlock, with add for goods coming back, and a
 * missing stock id counts as zero everywhere. Every public method is synchronized on the instance,
 * so a read-then-write such as getNextNumber runs as one step.
 */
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

    /**
     * May be null, in which case logging is skipped.
     */
    private final Logger logger;
    /**
     * Keyed by the text built in key(), which is the type's string form, a colon and the sub-type,
     * such as ":2" for sub-type 2.
     */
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
        // getNumberCount runs under the same lock, since synchronized is reentrant, so two callers
        // never receive the same number.
        int next = getNumberCount(type, subType) + 1;
        counters.put(key(type, subType), Integer.valueOf(next));
        return next;
    }

    // Sets the counter to the number a document of the period was saved with.
    public synchronized void updateNumber(DocumentFormulaType type, int subType, DatePeriod period, int value) {
        // Overwrites without comparing, so a lower saved number moves the counter back. The period
        // is used only in the log line.
        counters.put(key(type, subType), Integer.valueOf(value));
        if (logger != null) {
            logger.log(Level.FINE, "[DataListener] " + key(type, subType) + " = " + value
                    + (period != null ? " (" + period + ")" : ""));
        }
    }

    // Stock kept in memory by stock id (ReceiptActivator's stock manager): the quantity in stock and the part locked for open receipts.
    private final HashMap<Integer, Amount> stock = new HashMap<Integer, Amount>();
    private final HashMap<Integer, Amount> locked = new HashMap<Integer, Amount>();

    private static Amount of(HashMap<Integer, Amount> map, int stockId) {
        Amount a = map.get(Integer.valueOf(stockId));
        return a == null ? AmountFactory.ZERO : a;
    }

    // The quantity in stock.
    public synchronized Amount getQuantity(int stockId) {
        return of(stock, stockId);
    }

    // Locks the quantity for a receipt; false when the unlocked stock is short and a negative stock is not allowed.
    public synchronized boolean lock(int stockId, Amount quantity, boolean allowNegative) {
        // Example: stock 10 with 7 locked leaves 3 free, so locking 4 fails. allowNegative skips
        // this check, which lets the locked amount exceed the stock.
        if (!allowNegative && of(stock, stockId).subtract(of(locked, stockId)).compareTo(quantity) < 0) {
            return false;
        }
        locked.put(Integer.valueOf(stockId), of(locked, stockId).add(quantity));
        return true;
    }

    // Releases a lock without taking the quantity out of stock.
    public synchronized void unlock(int stockId, Amount quantity) {
        Amount left = of(locked, stockId).subtract(quantity);
        // Clamped at zero, so unlocking 5 from a lock of 3 leaves 0, not -2.
        locked.put(Integer.valueOf(stockId), left.signum() < 0 ? AmountFactory.ZERO : left);
    }

    // Takes the sold quantity out of stock, and out of its lock as far as it was locked.
    public synchronized void sell(int stockId, Amount quantity) {
        // Stock is reduced even below zero. The same quantity is then released from the lock,
        // clamped at zero, whether or not it was locked.
        stock.put(Integer.valueOf(stockId), of(stock, stockId).subtract(quantity));
        unlock(stockId, quantity);
    }

    // Puts the quantity (e.g. returned or cancelled) back in stock; the purchase price is only logged.
    public synchronized void add(int stockId, Amount quantity, boolean returned, Amount price) {
        stock.put(Integer.valueOf(stockId), of(stock, stockId).add(quantity));
        if (logger != null) {
            logger.log(Level.FINE, "[DataListener] stock " + stockId + " += " + quantity + (returned ? " (" + price + ")" : ""));
        }
    }

    private static String key(DocumentFormulaType type, int subType) {
        return type + ":" + subType;
    }
}
