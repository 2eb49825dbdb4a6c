/*
 * Checks that two loggers created with the same name, path pattern, 1 MiB limit, two-file count
 * and level share one log file instead of each opening its own.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerFactoryTest {

    @Test
    void aLoggerMadeAgainWritesToTheSameFiles(@TempDir Path dir) throws Exception {
        String path = dir.resolve("logfile").toString();
        LoggerFactory.create("loggerFactoryTest", path, 1024 * 1024, 2, Level.INFO).log(Level.INFO, "pierwszy");
        LoggerFactory.create("loggerFactoryTest", path, 1024 * 1024, 2, Level.INFO).log(Level.INFO, "drugi");
        // Both messages must be in logfile0.log, and no logfile0.log.1 may exist beside it.
        String log = new String(Files.readAllBytes(dir.resolve("logfile0.log")), "UTF-8");
        assertTrue(log.contains("pierwszy") && log.contains("drugi"));
        assertFalse(Files.exists(dir.resolve("logfile0.log.1")));
    }
}
