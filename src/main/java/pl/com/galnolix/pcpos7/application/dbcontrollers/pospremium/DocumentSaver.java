/*
 * Every call ends in the DbException, and the cleanup in finally still runs.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Callback;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * The save of PosPremiumController.setCallbackDate (a date applied to the documents, with a progress
 * callback). What it changes is not known (not implemented on the pcm72 database either), so it
 * fails with DbException instead of guessing; the callback is completed.
 */
class DocumentSaver {

    static void save(DbConnection3 conn, Callback callback, DatePeriod date, boolean close) throws DbException {
        try {
            throw new DbException("Metoda nie zaimplementowana");
        } finally {
            if (close) {
                conn.close();
            }
            if (callback != null) {
                callback.complete();
            }
        }
    }
}
