/*
 * Runs on its own thread for PosPremiumController.runWithProgress. The caller starts it, waits on
 * the callback and then reads error. No backup is made: each run sets a DatabaseException naming
 * the file path.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Callback;
import unnamed.DatabaseException;

/**
 * The database backup of PosPremiumController.runWithProgress (backup file path, user, password
 * flag), run on its own thread; the callback is completed when it ends and the error is left in
 * error. The backup statement depends on the database server (the code names none and SQL
 * cannot take the file as a parameter), so it ends with a DatabaseException.
 */
class ProgressTask implements Runnable {

    /**
     * volatile so that the thread woken by the callback sees the error written by this thread.
     */
    volatile DatabaseException error = null;
    private final PosPremiumController owner;
    private final Callback callback;
    private final String filePath;

    ProgressTask(PosPremiumController owner, Callback callback, String filePath, String user, boolean passwordSet) {
        this.owner = owner;
        this.callback = callback;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        try {
            // The error is stored in the field rather than thrown, because run cannot throw a
            // checked exception.
            error = new DatabaseException("Kopia zapasowa bazy nie jest obsługiwana: " + filePath);
        } finally {
            // In finally, so the callback is completed even if building the error throws, and a
            // waiting caller is never left blocked.
            callback.complete();
        }
    }
}
