/*
 * Sets DocumentLoader up for operator rows only: it passes null as the second argument and an
 * empty station map.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

// Loader of the cashier clearing list; its rows name operators only.
public class CashierLoader extends DocumentLoader {

    public CashierLoader(Lookup operators, int limit, Logger logger, ExecutorService executor) {
        super(operators, null, new HashMap<String, Station>(), limit, logger, executor);
    }
}
