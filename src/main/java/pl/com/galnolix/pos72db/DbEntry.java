package pl.com.galnolix.pos72db;

/**
 * A stored record of the cashier repository.
 */
public interface DbEntry {
}
