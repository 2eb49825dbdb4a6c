/*
 * Cursor-style contract: check hasNext before next, and call reset to start over.
 */
package unnamed;

// Iterates over the records of a cached list (units, VAT rates); next() gives null for an empty slot.
public interface CashierChangeListener {

    boolean hasNext();

    Object next();

    void reset();
}
