/*
 * Forwards run messages to the wrapped logger at two levels: info and log go out as INFO, and
 * warning and addMessage go out as WARNING.
 */
package pl.com.galnolix.pos72db;

import java.util.logging.Level;

import unnamed.Logger;

/**
 * Log of a data exchange run, written to the given logger.
 */
public class SyncLogger {

    private final Logger logger;

    /**
     * The logger is stored unchecked; every message goes straight to it.
     */
    public SyncLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    /** As info. */
    public void log(String message) {
        info(message);
    }

    public void warning(String message) {
        logger.log(Level.WARNING, message);
    }

    /** A problem with one record of the run; logged as a warning. */
    public void addMessage(String message) {
        warning(message);
    }
}
