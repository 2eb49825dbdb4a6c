/*
 * Builds the logger for the NaprawaPowiazanWplat1 owner under the "log" subfolder of the
 * configured LocalResources/WorkingDir. It writes a start banner with the JVM version and OS, and
 * turns each setup failure into a plain Exception.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.io.File;
import java.util.logging.Level;

import unnamed.ConfigException2;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;

/**
 * Odpowiada za inicjalizacje obiektu loggera.
 * Obiekt loggera pozwala "wysyłać" komunikaty do pliku z logami
 *
 */
class LoggerSetup {

    private Logger logger;
    final NaprawaPowiazanWplat1 owner;

    public LoggerSetup(NaprawaPowiazanWplat1 wplat) throws Exception {

        owner = wplat;
        logger = null;

        try {
            Level level = Level.FINE;

            // mkdir makes only the last path element, and its return value is not checked. An
            // already existing folder passes through.
            String logDir = wplat.context.getConfig().getValue("LocalResources", "WorkingDir") + "/log/ACME - Program Naprawczy POS";
            new File(logDir).mkdir();

            // The logger is created at FINE level, with 1024 * 1024 and 32 passed as the factory's
            // size and count arguments.
            logger = LoggerFactory.create(
                "pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72.log",
                logDir + File.separator + "logfile", 1024 * 1024, 32, level
            );


            logger.log(Level.INFO, "--------------------------------------------------------------------------------");
            logger.log(Level.INFO, "Rozpoczęcie pracy programu <ACME - Program Naprawczy POS>");
            logger.log(Level.INFO, "Wersja JVM: " + System.getProperty("java.version"));
            logger.log(Level.INFO, "System operacyjny: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));

        } catch (ConfigException2 e) {
            // Only the message is kept; the original exception is not passed as the cause.
            throw new Exception("[Logger] Brak parametru w pliku konfiguracyjnym");
        } catch (SecurityException e) {
            throw new Exception("[Logger] Nie powiodło się założenie katalogu dla logów");
        } catch (LoggerException e) {
            throw new Exception("[Logger] Nie powiodło się utworzenie obiektu loggera");
        }

    }

    /**
     * Zwraca obiekt, przy pomocy którego można wysyłać komunikaty do pliku z logami.
     */
    public Logger getLogger() { return logger; }

}
