/*
 * A document loader set up for fiscal documents: it passes all its arguments to the base loader,
 * with null in the default-station position.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

// Loader of the fiscal document list; it has no default station.
public class FiscalLoader extends DocumentLoader {

    public FiscalLoader(Lookup operators, HashMap<String, Station> stations, int limit, Logger logger, ExecutorService executor) {
        super(operators, null, stations, limit, logger, executor);
    }
}
