/*
 * Callbacks a long task calls while it runs. finish and fail are the two ways it ends, and fail
 * also carries the error text.
 */
package unnamed;

import java.util.logging.Level;

// Told how a long task on a document goes: log lines, a status text, the count so far, the end.
public interface ProgressReporter {

    void log(Level level, String message);

    void setStatus(String status);

    void update(ProgressEvent event, int value);

    // the task ended normally
    void finish();

    // the task ended with the error text given
    void fail(String message);
}
