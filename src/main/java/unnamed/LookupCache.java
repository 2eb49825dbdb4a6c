/*
 * Holds only the logger and executor it is given; the executor is not created here, so whoever
 * built it shuts it down.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

// The lookup cache of a back-office database; it shares the database's single-thread executor.
public class LookupCache {
    private final Logger logger;
    private final ExecutorService executor;

    public LookupCache(Logger logger, ExecutorService executor) {
        this.logger = logger;
        this.executor = executor;
    }
}
