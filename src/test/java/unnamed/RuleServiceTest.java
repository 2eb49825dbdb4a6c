/*
 * Seeds an in-memory POS database with two active PointsRule rows of the same type and wires
 * RuleService to that controller. The test then checks that the cached rule count first reaches 2
 * and later drops to 1. The callback is set before the sync threads start, so the end of the first
 * load cannot be missed by waitForCompletion.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The promotion rules reach the rule cache from the POS database: all of them when the service registers its listener,
// then the changed ones in the controller's update rounds (a rule switched off leaves the cache).
class RuleServiceTest {

    @Test
    void loadsTheRulesAndTheirChanges(@TempDir Path dir) throws Exception {
        // toCode gives the integer stored in the Type column, so both rows carry a type the
        // service recognises.
        int type = RuleBase.toCode(RuleType.Regula_RabatOdIlosciTow);
        DataAccess2 access = LotDataServiceTest.controller(dir, "rules", "LoyaltyService=MPlatform\n[Database]\nRefresh=1\n",
                "INSERT INTO PointsRule (RuleId, Code, Name, IsActive, Type, LastUpdate) VALUES (1, 'R1', 'R1', 1, " + type + ", '2026-01-05 08:00:00')",
                "INSERT INTO PointsRule (RuleId, Code, Name, IsActive, Type, LastUpdate) VALUES (2, 'R2', 'R2', 1, " + type + ", '2026-01-05 08:00:00')");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        RuleService service = new RuleService(access, executor);
        service.loadConfig(pl.com.galnolix.pcpos7.application.main.AppSettings.getConfig());
        Callback loaded = new Callback();
        service.setCallback(loaded);
        access.startSyncThreads(CacheMode.NONE, null);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> loaded.waitForCompletion());
        assertEquals(2, service.getAllRules().length);

        try (java.sql.Connection con = java.sql.DriverManager.getConnection(LotDataServiceTest.url("rules"), "sa", "pos")) {
            // LastUpdate is pushed 5 seconds past the current time, so the row is newer than
            // anything the first load saw.
            con.createStatement().executeUpdate("UPDATE PointsRule SET IsActive = 0, LastUpdate = DATEADD(SECOND, 5, CURRENT_TIMESTAMP) WHERE RuleId = 2");
        }
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // The change arrives in a later update round, so the count is polled every 100 ms. The
            // preemptive 10 s limit fails the test if rule 2 never leaves the cache.
            while (service.getAllRules().length != 1) {
                Thread.sleep(100);
            }
        });
        access.close();
        executor.shutdown();
    }
}
